/*
 * Keeps the operator list parsed by TAEPullParser in a static field shared across the app.
 * loadOperators must run first: until then getOperators returns null and getOperatorsAsArray
 * throws NullPointerException.
 */
package com.beltara.catalog.products.tae;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class Operators {
	private static List<Operator> operators;
	private static final String TAG = Operators.class.getSimpleName();
	
	public static List<Operator> getOperators() {
		return operators;
	}
	
	public static void loadOperators(final Context context) {
		Log.d(TAG, "== loadOperators() ==");
		TAEPullParser taePullParser = new TAEPullParser();
		// Each call parses the resource again and replaces the list.
		operators = taePullParser.parseXML(context);
		Log.d(TAG, "operators loaded : " + operators.size());
	}
	
	public static String[] getOperatorsAsArray() {
		Log.d(TAG, "== getOperatorsAsArray() ==");
		String[] operatorsAsArray = new String[operators.size()];
		int i = 0;
		// The names keep the list's order.
		for (Operator o : operators) {
			operatorsAsArray[i++] = o.getName();
		}
		Log.d(TAG, "operatorsAsArray --> " + operatorsAsArray.length);
		return operatorsAsArray;
	}
}
