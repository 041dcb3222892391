package com.esri.core.symbol.advanced;

/**
 * <p>Used to specify a particular filter-value pair (i.e Group: Air) in a SymbolDictionaryQuery.</p>
 *
 *  @deprecated use getFilterValues(String filterName)
 *
 * @see SymbolDictionary
 * @see SymbolDictionaryQuery
 */
@Deprecated
public class SymbolDictionaryFilter {

    private String name;
    private String value;

    /**
     * Returns the filter's name.
     * @return String value for the filter's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the filter's name.
     * @param name A String that specifies the name to set as the filter's name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the filter's value.
     * @return String value for the filter's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the filter's value.
     * @param value A String that specifies the value to set as the filter's value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over name and value, with null counted as 0. This matches
        // equals below.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((value == null) ? 0 : value.hashCode());
        return result;
    }

    /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match is required, so a subclass instance never equals a
        // SymbolDictionaryFilter.
        if (getClass() != obj.getClass())
            return false;
        SymbolDictionaryFilter other = (SymbolDictionaryFilter) obj;
        // Two null names, or two null values, count as equal.
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (value == null) {
            if (other.value != null)
                return false;
        } else if (!value.equals(other.value))
            return false;
        return true;
    }

}
