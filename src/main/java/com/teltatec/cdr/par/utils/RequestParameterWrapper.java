/*
 * Wraps a servlet request with a mutable copy of its parameters so values can be added or removed,
 * and every parameter getter reads that copy instead of the underlying request. The copy is taken
 * once in the constructor, so later changes to the wrapped request are not seen.
 */
package com.teltatec.cdr.par.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestParameterWrapper extends HttpServletRequestWrapper {

	private final Log log = LogFactory.getLog(this.getClass());
	/**
	 * Holds each parameter name mapped to its values in order; the first entry is what
	 * getParameter returns.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	public RequestParameterWrapper(HttpServletRequest request) {
		super(request);
		if(request.getParameterNames() != null) {
			for(Enumeration<String> parameterNames = request.getParameterNames(); parameterNames.hasMoreElements(); ) {
				String parameterName = parameterNames.nextElement();
				String[] parameterValues = request.getParameterValues(parameterName);
				// Copied into a LinkedList because the list from Arrays.asList is fixed-size and
				// addParameter must be able to append to it.
				parameters.put(parameterName, new LinkedList<String>(Arrays.<String>asList(parameterValues)));
			}
		}
	}

	/**
	 * Appends a value unless it is null or already listed. If the request had client_id=a, adding
	 * "b" gives [a, b], and getParameter still returns "a".
	 */
	public void addParameter(String name, String value) {
		if(value == null) {
			return;
		}
		
		List<String> parameterValues = null;
		if(parameters.containsKey(name)) {
			parameterValues = parameters.get(name);
		}
		if(parameterValues == null) {
			parameterValues = new ArrayList<String>();
		}
		if(!parameterValues.contains(value)) {
			parameterValues.add(value);
		}
		parameters.put(name, parameterValues);
		
	}
	
	public void removeParameter(String name) {
		if(parameters.containsKey(name)) {
			parameters.remove(name);
		}
	}


	/**
	 * Returns the first stored value, or null when the name is absent or its list has been
	 * emptied.
	 */
	public String getParameter(String name) {
		String parameterValue = null;

		if(parameters.containsKey(name) && parameters.get(name).size() > 0) {
			parameterValue = parameters.get(name).get(0);
		}

		return parameterValue;
	}

	public Enumeration<String> getParameterNames() {
		// Returns a snapshot of the names, so later adds or removes do not affect an enumeration
		// already handed out.
		return Collections.enumeration(new ArrayList<String>(parameters.keySet()));
	}


	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> returnMap = new HashMap<String, String[]>();
		for(String key: parameters.keySet()) {
			returnMap.put(key, getParameterValues(key));
		}
		return returnMap;
	}

	/**
	 * Builds a new array on each call, so callers cannot change the stored list through it. It
	 * returns null for an unknown name.
	 */
	public String[] getParameterValues(String name) {
		if(parameters.containsKey(name)) {
			String[] returnValues = new String[parameters.get(name).size()];
			for(int counter = 0; counter < parameters.get(name).size(); counter++) {
				returnValues[counter] = parameters.get(name).get(counter);
			}
			return returnValues;
		} else {
			return null;
		}
	}

}
