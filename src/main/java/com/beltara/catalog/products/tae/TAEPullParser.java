/*
 * Reads the raw proveedor_servicios XML with a pull parser and turns it into Operator objects with
 * their Recharges, deciding what an element is by its nesting depth alone, not by its tag name.
 * parseXML counts depth on each start and end tag. handleStartTag then builds an Operator at depth
 * 4 and attaches a Recharge at depth 5 to the most recent Operator. Parsing stops at the end of
 * the document or at the closing TAE tag. Parse and resource errors are logged, and whatever was
 * built up to that point is returned.
 */
package com.beltara.catalog.products.tae;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.beltara.mpos.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TAEPullParser {
	private static final String TAG = TAEPullParser.class.getSimpleName();
	
	/**
	 * This list is kept across calls, so a second parseXML on the same instance appends to the
	 * same list.
	 */
	private final List<Operator> operators;
	/**
	 * Starts null, so a depth-5 element must follow a depth-4 one, or addRecharge throws
	 * NullPointerException.
	 */
	private Operator currentOperator = null;
	
	private static final String TAE_NODE = "TAE";
	/**
	 * The root element counts as depth 1, so an element nested inside three others is read as an
	 * operator.
	 */
	private static final int OPERATOR_LEVEL = 4;
	private static final int RECHARGE_LEVEL = OPERATOR_LEVEL + 1;
	
	private int currentNodeLevel;
	
	// Operator attributes name
	private static final String OPERATOR_NODE_NAME_ATTR_NAME = "name";
	private static final String OPERATOR_NODE_SERVICE_ID_ATTR_NAME = "IdServicio";
	private static final String OPERATOR_NODE_AIRTIME_ENT_ID_ATTR_NAME = "IdEmpresaTiempoAire";
	
	// Recharge atrributes name
	private static final String RECHARGE_NODE_NAME_ATTR_NAME = "name";
	private static final String RECHCARGE_NODE_VALUE_ATTR_NAME = "value";
	private static final String RECHARGE_NODE_PROCESSING_CODE_ATTR_NAME = "ProcessingCode";
	
	public TAEPullParser() {
		this.operators = new ArrayList<Operator>();
	}
	
	public List<Operator> parseXML(final Context context) {
	    Log.d(TAG, "== parseXML() ==");
	    InputStream is = null;
	    try {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        XmlPullParser xpp = factory.newPullParser();
	        is = context.getResources().openRawResource(R.raw.proveedor_servicios);
	        xpp.setInput(is , null);
	        int eventType = xpp.getEventType();
	        
	        currentNodeLevel = 0;

	        while(eventType != XmlPullParser.END_DOCUMENT) {
	        	if (eventType == XmlPullParser.START_TAG) {
	        	    // Depth is raised before handleStartTag so the element being handled sees its
	        	    // own depth. End tags lower it again, so siblings share a level.
	        	    currentNodeLevel = currentNodeLevel + 1;
	        	    this.handleStartTag(xpp);
	        	} else if (eventType == XmlPullParser.END_TAG) {
					currentNodeLevel = currentNodeLevel - 1;
					String nodeName = xpp.getName();
					// Tags after the closing TAE element are never read.
					if (TAE_NODE.equals(nodeName)) {
						break;
					}
	            }
	            eventType = xpp.next();
	        }
	    } catch (Resources.NotFoundException e) {
	    	Log.e(TAG, e.getMessage());
	    } catch (XmlPullParserException e) {
	        Log.e(TAG, e.getMessage());
	    } catch (IOException e) {
	        Log.e(TAG, e.getMessage());
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	                Log.e(TAG, e.getMessage());
	            }
	        }
	    }
	    
	    return operators;
	}

	private void handleStartTag(final XmlPullParser xpp) {
		Log.d(TAG, "== handleStartTag() ==");
		Log.d(TAG, "currentNodeLevel --> " + currentNodeLevel);
		
		switch (currentNodeLevel) {
			case OPERATOR_LEVEL: {
				currentOperator = new Operator(xpp.getAttributeValue(null, OPERATOR_NODE_SERVICE_ID_ATTR_NAME),
						xpp.getAttributeValue(null, OPERATOR_NODE_NAME_ATTR_NAME),
						xpp.getAttributeValue(null, OPERATOR_NODE_AIRTIME_ENT_ID_ATTR_NAME));
				operators.add(currentOperator);
				break;
			}
			case RECHARGE_LEVEL: {
				Recharge recharge = new Recharge(xpp.getAttributeValue(null, RECHARGE_NODE_NAME_ATTR_NAME),
						xpp.getAttributeValue(null, RECHCARGE_NODE_VALUE_ATTR_NAME),
						xpp.getAttributeValue(null, RECHARGE_NODE_PROCESSING_CODE_ATTR_NAME));
				currentOperator.addRecharge(recharge);
				break;
			}
			default: {
				break;
			}
		}
	}
}
