package com.esri.android.map.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Implementation of {@link PopupLayout} for {@link Popup}. Use it if you choose 
 * to brew up your own popup
 */
public class ArcGISLayout extends LinearLayout implements PopupLayout{

	private FrameLayout titleContainer;
	private FrameLayout attributesContainer;
	private FrameLayout mediaContainer;
	private FrameLayout attachmentsContainer;

	//child views
	private ArcGISTitleView titleView;
	private ArcGISAttributeView attributesView;
	private ArcGISMediaView mediaView;
	private ArcGISAttachmentsView attachmentsView;
	private ArcGISPopupStyle popupStyle = new ArcGISPopupStyle();


	/**
	 * Constructor
	 * @param context
	 */
	public ArcGISLayout(Context context){
		super(context);
		setOrientation(VERTICAL);
		setPadding(10, 10, 10, 10);

		//create container for title view 
		titleContainer = new FrameLayout(context);
		addView(titleContainer);
		//add container for attributes view
		attributesContainer = new FrameLayout(context);
		addView(attributesContainer);
		//add container for media view
		mediaContainer = new FrameLayout(context);
		addView(mediaContainer);
		//add container for attachments view
		attachmentsContainer = new FrameLayout(context);
		addView(attachmentsContainer);

	}

	/**
	 * Initialize child views
	 */
	void initViews(Popup popup) {
		//init title view
		setTitleView(new ArcGISTitleView(getContext(), popup, null));
		//init attributes view
		setAttributesView(new ArcGISAttributeView(getContext(), popup));
		//init media view
		setMediaView(new ArcGISMediaView(getContext(), popup));
		//init attachments view
		setAttachmentsView(new ArcGISAttachmentsView(getContext(), popup));
	}

	/**
	 * Returns the Android UI component located in the top area
	 * of {@link Popup}, designated to recieve views that display any title 
	 * or editors, if available.
	 * @return title view
	 */
	@Override
	public ArcGISTitleView getTitleView(){
		return titleView;
	}

	/**
	 * Returns the android UI component located in the middle area of {@link Popup} 
	 * designated to receive views that display any field attributes or descriptions
	 * @return attributes view
	 */
	@Override
	public ArcGISAttributeView getAttributesView(){
		return attributesView;
	}

	/**
	 * Returns the view of {@link Popup} designated to receive views that show media
	 * @return media view
	 */
	@Override
	public ArcGISMediaView getMediaView(){
		return mediaView;

	}

	/**
	 * Returns the view located in the lowest area of {@link Popup}
	 * designated to receive views that show any editable attachments
	 * @return attachments view
	 */
	@Override
	public ArcGISAttachmentsView getAttachmentsView(){
		return attachmentsView;	
	}

	/**
	 * Set the title view
	 * @param titleView - An instance of {@link ArcGISTitleView} or concrete implementation of it
	 */
	@Override
	public void setTitleView(View titleView) {
		this.titleView  = (ArcGISTitleView) titleView;
		titleContainer.removeAllViews();
		titleContainer.addView(this.titleView);
	}

	/**
	 * Set the attributes view 
	 * @param view - An instance of {@link ArcGISAttributeView} or concrete implementation of it
	 */
	@Override
	public void setAttributesView(View view) {
		this.attributesView = (ArcGISAttributeView)view;
		attributesContainer.removeAllViews();
		attributesContainer.addView(this.attributesView);
	}

	/**
	 * Set the media view 
	 * @param media - An instance of {@link ArcGISMediaView} or concrete implementation of it
	 */
	@Override
	public void setMediaView(View media) {
		this.mediaView = (ArcGISMediaView) media;
		mediaContainer.removeAllViews();
		mediaContainer.addView(this.mediaView);
	}

	/**
	 * Set the attachments view
	 * @param view - An instance of {@link ArcGISAttachmentsView} or concrete implementation of it
	 */
	@Override
	public void setAttachmentsView(View view) {
		this.attachmentsView = (ArcGISAttachmentsView) view;
		attachmentsContainer.removeAllViews();
		attachmentsContainer.addView(this.attachmentsView);
	}

	@Override
	public ArcGISPopupStyle getStyle(){
		return popupStyle;
	}

	@Override
	public ViewGroup getLayout() {
		return this;
	}
}
