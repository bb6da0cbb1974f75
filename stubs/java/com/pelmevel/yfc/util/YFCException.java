// Stand-in for the server's YFCException: an unchecked error with an error code and detail attributes.
package com.pelmevel.yfc.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * getMessage() gives the error code, then the description and the attributes when present,
 * e.g. "YPM10000: Pricelist not found {PricelistHeaderKey=K1}". A wrapped YFCException lends its
 * error code and attributes to the wrapper.
 */
public class YFCException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String errorCode;
	private String errorDescription;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public YFCException(String errorCode) {
		this.errorCode = errorCode;
	}

	public YFCException(String errorCode, String errorDescription) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public YFCException(Throwable cause) {
		this(cause, cause instanceof YFCException ? ((YFCException) cause).getErrorDescription() : String.valueOf(cause));
	}

	public YFCException(Throwable cause, String errorDescription) {
		super(cause);
		this.errorDescription = errorDescription;
		if (cause instanceof YFCException) {
			this.errorCode = ((YFCException) cause).getLastErrorCode();
			this.attributes.putAll(((YFCException) cause).getAttributes());
		}
	}

	public String getLastErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttributes(Map<String, String> attrs) {
		if (attrs != null) {
			attributes.putAll(attrs);
		}
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		if (errorCode != null) {
			sb.append(errorCode);
		}
		if (errorDescription != null) {
			sb.append(sb.length() > 0 ? ": " : "").append(errorDescription);
		}
		if (!attributes.isEmpty()) {
			sb.append(sb.length() > 0 ? " " : "").append(attributes);
		}
		return sb.toString();
	}
}
