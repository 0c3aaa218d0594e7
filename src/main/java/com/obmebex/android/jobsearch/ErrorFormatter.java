package com.obmebex.android.jobsearch;

import kotlin.Metadata;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.obmebex.android.jsmbackendservices.nativeapi.ErrorData;

@Metadata(mv = {1, 1, 13}, d1 = "\0\u000e\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\u0010\0\u001a\u00020\u00012\u0006\u0010\u0002\u001a\u00020\u0003H\n\u00a2\u0006\u0002\b\u0004", d2 = {"<anonymous>",
        "", "err", "Lcom/obmebex/android/jsmbackendservices/nativeapi/ErrorData;", "invoke"})
final class ErrorFormatter
  extends Lambda<String>
  implements Function1<ErrorData, String>
{
  public static final ErrorFormatter INSTANCE = new ErrorFormatter();
  
  ErrorFormatter()
  {
    super(1);
  }
  
  public final String invoke(ErrorData err)
  {
    return err.getCode() + " : " + err.getMessage();
  }
}
