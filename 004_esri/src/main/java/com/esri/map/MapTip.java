/*
 * Holds the display settings of a map tip: an ordered map from display names to field names,
 * colors, border, font, an enabled flag and the text shown for null values. The constructors set
 * defaults (dark gray background, white text, a four-pixel empty border, enabled, empty null
 * text). The object setters reject null, so those fields stay non-null, except font, which starts
 * unset.
 */
package com.esri.map;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedHashMap;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Represents a map tip.
 * 
 */

public class MapTip {

	/**
	 * Insertion order is kept; keys are display names and values are field names.
	 */
	private LinkedHashMap<String, String> displayFields;
	private Color background;
	private Border border;
	private Color foreground;
	private Font font;
	private boolean enabled;
	private String showNullValueAs;
	
	/**
	 * Creates a map tip. 
	 * 
	 * @param displayFields A LinkedHashMap with key and value representing intended display names and field names respectively.
	 */
	public MapTip( LinkedHashMap<String, String> displayFields){
		background = new Color(60, 60, 60);
		border = new EmptyBorder(4,4,4,4);
		foreground = Color.WHITE;
		enabled = true;
		showNullValueAs = "";
		setDisplayFields(displayFields);
	}
	
	/**
	 * Creates a map tip.
	 */
	public MapTip(){
		this(new LinkedHashMap<String,String>());
	}
	
	public void setDisplayFields( LinkedHashMap<String, String> displayFields){
		if(displayFields == null)throw new IllegalArgumentException("Input display fields should not be null.");
		// Copied so later changes to the caller's map do not reach this tip; getDisplayFields
		// returns this copy itself, so edits through it do.
		this.displayFields = new LinkedHashMap<String, String>(displayFields);
	}
	
	public LinkedHashMap<String, String> getDisplayFields(){
		return this.displayFields;
	}
	
	public Color getBackground() {
		return background;
	}
	
	public void setBackground(Color background) {
		if(background == null)throw new IllegalArgumentException("Input background should not be null.");
		this.background = background;
	}
	
	public Border getBorder() {
		return border;
	}
	
	public void setBorder(Border border) {
		if(border == null)throw new IllegalArgumentException("Input border should not be null.");
		this.border = border;
	}
	
	public Color getForeground() {
		return foreground;
	}
	
	public void setForeground(Color foreground) {
		if(foreground == null)throw new IllegalArgumentException("Input foreground should not be null.");
		this.foreground = foreground;
	}
	
	public Font getFont() {
		return font;
	}
	
	public void setFont(Font font) {
		if(font == null)throw new IllegalArgumentException("Input font should not be null.");
		this.font = font;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		if(this.enabled == enabled){
			return;
		}
		this.enabled = enabled;
	}
	
	public void setShowNullValueAs(String nullValueString) {
		// Null becomes "", so getShowNullValueAs never returns null.
		this.showNullValueAs = nullValueString==null? "": nullValueString;
	}

	public String getShowNullValueAs() {
		return this.showNullValueAs;
	}
	@Override
	public String toString() {
		// Lists only the display names (the keys), not the field names.
		return "MapTip [Display Fields=" + displayFields.keySet() + ", Enabled=" + enabled
				+ "]";
	}	
}
