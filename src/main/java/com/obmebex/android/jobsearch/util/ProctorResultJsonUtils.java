/*
 * Turns a JSON document into a ProctorResult, falling back to ProctorResult.EMPTY whenever the
 * input is null, lacks its required keys or fails to parse. parseProctorResultJson drives the
 * work: parseTestBucketsJson reads each named bucket through parseTestBucketJson and
 * parseTestBucketPayload, and generateTestDefinitions then builds one synthetic test definition
 * per bucket. Each bucket that fails to parse is dropped on its own, so one bad entry does not
 * discard the rest. Errors are logged under TAG rather than thrown to the caller.
 */
package com.obmebex.android.jobsearch.util;

import com.obmebex.android.jobsearch.IndeedLogger;
import com.obmebex.proctor.common.ProctorResult;
import com.obmebex.proctor.common.model.Allocation;
import com.obmebex.proctor.common.model.ConsumableTestDefinition;
import com.obmebex.proctor.common.model.Payload;
import com.obmebex.proctor.common.model.Range;
import com.obmebex.proctor.common.model.TestBucket;
import com.obmebex.proctor.common.model.TestType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProctorResultJsonUtils {
	private static final String TAG = ProctorResultJsonUtils.class.getSimpleName();
	
	/**
	 * Never returns null: a null argument, a "buckets" or "matrixVersion" key that is absent or
	 * JSON null, or any exception thrown while parsing all yield ProctorResult.EMPTY.
	 */
	public static ProctorResult parseProctorResultJson(JSONObject procResultJson) {
		ProctorResult result = null;
		
		if (procResultJson == null) {
			result = ProctorResult.EMPTY;
		}
		else {
			try {
				// isNull is true both for a missing key and for an explicit JSON null, so either
				// case takes the EMPTY branch.
				if (!procResultJson.isNull("buckets") &&
					!procResultJson.isNull("matrixVersion"))
				{
					Map<String,TestBucket> buckets = parseTestBucketsJson(procResultJson.getJSONObject("buckets"));
					
					// Definitions are derived from the parsed buckets rather than read from the
					// JSON, so a bucket dropped during parsing also has no definition.
					Map<String,ConsumableTestDefinition> testDefinitions = generateTestDefinitions(buckets);
					String matrixVersion = procResultJson.getString("matrixVersion");
					result = new ProctorResult(matrixVersion, buckets, testDefinitions);
				}
				else {
					result = ProctorResult.EMPTY;
				}
			}
			catch (Exception e) {
				IndeedLogger.error(TAG, "Error encountered parsing ProctorResult, using empty ProctorResult.(" + procResultJson.toString() + ")", e);
				result = ProctorResult.EMPTY;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one definition per entry, keyed by the same test name, so both maps share a key set.
	 * Each definition has the single copied bucket, one allocation with no rule holding one Range
	 * of (bucket value, 1.0), type RANDOM, version "-1", empty constants and null for the other
	 * arguments.
	 */
	private static Map<String,ConsumableTestDefinition> generateTestDefinitions(Map<String,TestBucket> testBucketsMap) {
		Map<String,ConsumableTestDefinition> testDefinitions = new HashMap<String, ConsumableTestDefinition>();
		
		for (String testName: testBucketsMap.keySet()) {
			// Copies the parsed bucket, so the definition does not share the TestBucket instance
			// held in the buckets map.
			TestBucket testBucket = new TestBucket(testBucketsMap.get(testName));
			Range range = new Range(testBucket.getValue(), 1.0);
			List<Range> ranges = new ArrayList<Range>();
			ranges.add(range);
			Allocation allocation = new Allocation(null, ranges);
			List<Allocation> allocations = new ArrayList<Allocation>();
			allocations.add(allocation);
			List<TestBucket> testBuckets = new ArrayList<TestBucket>();
			testBuckets.add(testBucket);
			
			ConsumableTestDefinition testDef = new 
				ConsumableTestDefinition(
						"-1", 
						null, 
						TestType.RANDOM, 
						testName, 
						testBuckets, 
						allocations, 
						new HashMap<String, Object>(),
						null);
			
			testDefinitions.put(testName, testDef);
		}
		
		return testDefinitions;
	}
	
	/**
	 * Returns an empty map, not null, when the object is null or has no keys, because org.json's
	 * names() gives null for an empty object.
	 */
	private static Map<String,TestBucket> parseTestBucketsJson(JSONObject testBucketsJson) {
		boolean encounteredError = false;
		Map<String,TestBucket> testBuckets = new HashMap<String,TestBucket>();
		
		if (testBucketsJson != null) {
			JSONArray bucketsNames = testBucketsJson.names();
			
			if (bucketsNames != null &&
				bucketsNames.length() > 0) 
			{
				for (int i = 0; i < bucketsNames.length(); i++) {
					// The try sits inside the loop, so a JSONException on one entry skips only
					// that entry. Entries whose parseTestBucketJson result is null are also left
					// out.
					try {
						String bucketName = bucketsNames.getString(i);
						TestBucket bucket = parseTestBucketJson(testBucketsJson.getJSONObject(bucketName));
						
						if (bucket != null) {
							testBuckets.put(bucketName, bucket);
						}
					}
					catch (JSONException e) {
						encounteredError = true;
					}
				}
				
				// Only one log line is written after the loop, however many entries failed.
				if (encounteredError) {
					IndeedLogger.error(TAG, "Error encountered parsing test buckets. (" + testBucketsJson.toString() + ")");
				}
			}
		}
		
		return testBuckets;
	}
	
	/**
	 * "name" and "value" are required; if either is missing or of the wrong type, or the payload
	 * fails to parse, the error is logged and null is returned.
	 */
	private static TestBucket parseTestBucketJson(JSONObject testBucketJson) {
		TestBucket testBucket = null;
		
		if (testBucketJson == null) {
			testBucket = null;
		}
		else {
			testBucket = new TestBucket();
			
			try {
				String name = testBucketJson.getString("name");
				int value = testBucketJson.getInt("value");
				testBucket.setName(name);
				testBucket.setValue(value);
                
                if (!testBucketJson.isNull("payload")) {
                    testBucket.setPayload(parseTestBucketPayload(testBucketJson.getJSONObject("payload")));
                }
			}
			catch (JSONException je) {
				IndeedLogger.error(TAG, "Error parsing test bucket. (" + testBucketJson.toString() + ")", je);
				return null;
			}
			// Description is optional and parsed separately, so a bad description is only logged
			// and the bucket is still returned.
			try {
	            if (!testBucketJson.isNull("description")) {
	                testBucket.setDescription(testBucketJson.getString("description"));
	            }
			}
			catch (JSONException je) {
				IndeedLogger.error(TAG, "Error parsing test bucket description. (" + testBucketJson.toString() + ")", je);
			}
		}
		
		return testBucket;
	}
	
	/**
	 * A JSONException from a malformed field or array element propagates out of this method, which
	 * makes parseTestBucketJson drop the whole bucket.
	 */
	private static Payload parseTestBucketPayload(JSONObject testPayloadJson) throws JSONException {
		Payload payload = null;
		
		if (testPayloadJson == null) {
			payload = Payload.EMPTY_PAYLOAD;
		}
		else {
			payload = new Payload();
			
			// Fields are applied in this fixed order. If a setter throws IllegalArgumentException,
			// the fields set before it are kept, the later ones are skipped, and the partly filled
			// payload is still returned.
			try {
				if (!testPayloadJson.isNull("doubleValue")) {
					payload.setDoubleValue(testPayloadJson.getDouble("doubleValue"));
				}
				
				if (!testPayloadJson.isNull("longValue")) {
					payload.setLongValue(testPayloadJson.getLong("longValue"));
				}
				
				if (!testPayloadJson.isNull("stringValue")) {
					payload.setStringValue(testPayloadJson.getString("stringValue"));
				}
				
				if (!testPayloadJson.isNull("doubleArray")) {
					JSONArray doubleArrayJson = testPayloadJson.getJSONArray("doubleArray");
					
					if (doubleArrayJson.length() >= 0) {
						Double[] doubleArray = new Double[doubleArrayJson.length()];
						for (int i = 0; i < doubleArrayJson.length(); i++) {
							doubleArray[i] = doubleArrayJson.getDouble(i);
						}
						
						payload.setDoubleArray(doubleArray);
					}
				}
				
				if (!testPayloadJson.isNull("longArray")) {
					JSONArray longArrayJson = testPayloadJson.getJSONArray("longArray");
					
					if (longArrayJson.length() >= 0) {
						Long[] longArray = new Long[longArrayJson.length()];
						for (int i = 0; i < longArrayJson.length(); i++) {
							longArray[i] = longArrayJson.getLong(i);
						}
						
						payload.setLongArray(longArray);
					}
				}
				
				if (!testPayloadJson.isNull("stringArray")) {
					JSONArray stringArrayJson = testPayloadJson.getJSONArray("stringArray");
					
					if (stringArrayJson.length() >= 0) {
						String[] stringArray = new String[stringArrayJson.length()];
						for (int i = 0; i < stringArrayJson.length(); i++) {
							stringArray[i] = stringArrayJson.getString(i);
						}
						
						payload.setStringArray(stringArray);
					}
				}
			}
			catch (IllegalArgumentException e) {
				IndeedLogger.warn(TAG, "Something is already set in the Payload. " + payload.toString());
			}
		}
		
		return payload;
	}
}
