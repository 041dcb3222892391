package com.esri.core.map;

/**
 * This class Inherits the domain name from other sources.
 * 
 * @see Domain
 * @see Field
 */
public class InheritedDomain extends Domain {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance and returned by getType.
	 */
	static final String type = "inherited";

	/**
	 * Constructs a new InheritedDomain object.
	 * 
	 * @param domainName
	 *            The inherited domain name.
	 * 
	 */
	public InheritedDomain(String domainName) {
		// The no-argument constructor leaves this name unset.
		super.domainName = domainName;
	}

	public InheritedDomain() {
		super();
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "InheritedDomain [domainName=" + domainName + "]";
	}
}
