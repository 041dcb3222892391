package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class dictates how to display information associated with a feature or graphic.
 * The title and the content may contain placeholders of the form ${field} as tokens
 * for specific field values from the displayed feature.
 */
public class  InfoTemplate implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Both formatters are shared by every instance and use the default locale as it was when the
	 * class loaded.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
	private static final DateFormat dateFormat = DateFormat.getDateInstance();
	private String title;
	private String content;
	
	/**
	 * Create an instance of InfoTemplate. The InfoTemplate produced will have no
	 * title or message content.
	 */
	public InfoTemplate(){
		
	}
	
	/**
	 * Create an instance of InfoTemplate. The InfoTemplate produced will have the title
	 * and message content specified.
	 * 
	 * @param title      a title template to display in a popup
	 * @param content    a String of HTML describing the content
	 */
	public InfoTemplate(String title, String content) {
		this.title = title;
		this.content = content;
	}

	/**
	 * Get the title attribute for the InfoTemplate.
	 * 
	 * @return the title attribute.
	 */
	public String getTitleTemplate() {
		return title;
	}

	/**
	 * Modify the title attribute for the InfoTemplate.
	 * 
	 * @param title      a String used as a title for a popup of objects withthe InfoTemplate
	 */
	public void setTitleTemplate(String title) {
		this.title = title;
	}

	/**
	 * Get the content attribute for the InfoTemplate.
	 * 
	 * @return the content attribute.
	 */
	public String getContentTemplate() {
		return content;
	}

	/**
	 * Get the content of the InfoTemplate, performing substitutions of field values where
	 * notated in the content field.
	 *
	 * @param graphic    the feature to use for field values.
	 * 
	 * @return the content String.
	 */
	public String getContent(Graphic graphic) {
		String content = this.content;
		if (content!=null) {
			// Matches a placeholder such as ${NAME}: "${", then any characters other than "}",
			// then "}".
			Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");
			Matcher matcher = pattern.matcher(content);
			// With no graphic or an empty attribute map, the template comes back with its
			// placeholders unchanged.
			if (graphic != null && !graphic.getAttributes().isEmpty()) {
				while (matcher.find()) {
					// Drops the leading "${" and the closing "}", so "${NAME}" gives "NAME".
					String f = matcher.group().substring(2,matcher.group().indexOf("}"));
					Object value = graphic.getAttributeValue(f);
					// Replaces every occurrence of this placeholder at once. The outer matcher
					// still scans the original text, so a repeated placeholder is simply
					// substituted again with the same value.
					pattern = Pattern.compile(String.format("\\$\\{%1$s\\}",Pattern.quote(f)));
					// A null attribute value becomes an empty string, not the text "null".
					String v = value==null?"":formatValue(value);
					// Quoting keeps a "$" or "\" in the value from being read by replaceAll as a
					// group reference.
					String r = Matcher.quoteReplacement(v);
					content = pattern.matcher(content).replaceAll(r);
				}
			}
		}
		return content;
	}

	/**
	 * Numbers use the shared number format, so 1234.5 shows as "1,234.5" in an English locale.
	 * Integer and Float are widened first, dates show only the date part, and anything else uses
	 * toString.
	 */
	private String formatValue(Object value) {
		String ret="";
		if (value instanceof Double)
			ret = numberFormat.format(((Double) value).doubleValue());
		else if (value instanceof Long)
			ret = numberFormat.format(((Long) value).longValue());
		else if (value instanceof Integer)
			ret = numberFormat.format(new Long((Integer) value).longValue());
		else if (value instanceof Float)
			ret = numberFormat.format(new Double((Float) value).doubleValue());
		else if (value instanceof Date)
			ret = dateFormat.format(value);
		else 
			ret = value.toString();
		return ret;
	}

	/**
	 * Get the title of the InfoTemplate, performing substitutions of field values where
	 * notated in the title field.
	 * 
	 * @param graphic    the feature to use for field values.
	 * 
	 * @return the title String.
	 * @see InfoTemplate#getTitleTemplate()
	 */
	public String getTitle(Graphic graphic) {
		String title = this.title;
		if (title!=null) {
			// Same substitution as getContent, applied to the title.
			Pattern pattern = Pattern.compile("\\$\\{[^\\}]*\\}");
			Matcher matcher = pattern.matcher(title);
			if (graphic != null && !graphic.getAttributes().isEmpty()) {
				while (matcher.find()) {
					String f = matcher.group().substring(2,matcher.group().indexOf("}"));
					Object value = graphic.getAttributeValue(f);	
					pattern = Pattern.compile(String.format("\\$\\{%1$s\\}",Pattern.quote(f)));
					String v = value==null?"":formatValue(value);
					String r = Matcher.quoteReplacement(v);
					title = pattern.matcher(title).replaceAll(r);
				}
			}
		}
		return title;
	}

	public void setContentTemplate(String content) {
		this.content = content;
	}
	
	
}
