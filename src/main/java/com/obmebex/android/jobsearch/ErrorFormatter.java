/*
 * Formats one ErrorData as its code, " : " and its message; DisplayErrorActivity uses it to format
 * each item when joining an error list.
 */
package com.obmebex.android.jobsearch;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import com.obmebex.android.jsmbackendservices.nativeapi.ErrorData;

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
