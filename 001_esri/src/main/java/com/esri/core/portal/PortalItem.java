package com.esri.core.portal;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.action.TaskExecutor;
import com.esri.core.internal.action.ags.PortalFetchItem;
import com.esri.core.internal.action.ags.PortalFetchItemComment;
import com.esri.core.internal.action.ags.PortalFetchItemData;
import com.esri.core.internal.action.ags.PortalFetchItemGroups;
import com.esri.core.internal.action.ags.PortalFetchRelatedItems;
import com.esri.core.internal.action.ags.PortalFetchThumbnail;
import com.esri.core.internal.action.ags.PortalParameters;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provide an interface to the items placed on an ArcGIS Online or Portal site. <p>
 * Items are anything that can be shared on the an ArcGIS Online or Portal site. Examples include web maps, services,
 * applications, and files. Much like other collaborative web sharing sites, only the minimal
 * amount of metadata is entered (such as title, description, and tags). Additional contextual metadata (such as
 * ratings, accessInformation, usageInformation, and comments) are then added by the community that views and uses
 * the items.
 */
public class PortalItem
{
	Portal portal;

	String itemId;
	String owner;
	/**
	 * created and modified hold milliseconds since the epoch.
	 */
	long created;
	long   modified;

	String name;
	String title;
	PortalItemType type;

	String description;
	List<String> tags;
	String snippet;
	String thumbnailFileName;

	Envelope extent;
	SpatialReference spatialReference;

	/**
	 * Filled from the accessInformation key, not from a key named credits.
	 */
	String credits;
	String licenseInfo;

	int numComments;
	int numRatings;

	float avgRating;
	int numViews;
	PortalAccess access;
	String url;

	String ownerFolder;

    List<String> typeKeywords;
    Map<String, Object> properties;
	
	/**
	 * Creates a new PortalItem instance from a Portal instance.
	 * @param portal Portal
	 */
	public PortalItem(Portal portal)
	{
		// Only the portal is set here; every other field stays null or zero until filled.
		this.portal = portal;
	}

    /**
     * Fetch a portal item for the specified portal and passes the
     * result asynchronously to the client supplied callback object.
     * @param portal The portal where the item resides
     * @param itemId The portal specific identifier of the item being
     * fetched.
     * @param portalListener The handler will be called with the
     * results of the fetch operation.
     * @deprecated This method is deprecated in favor of synchronous
     * version: {@link #fetchItem(Portal, String)}
     */
    @Deprecated
    public static void fetchItem(
            final Portal portal,
            String itemId,
            final PortalListener<PortalItem> portalListener)
    {
        // findSharingUrl can throw EsriSecurityException before anything is submitted. That error
        // goes to the listener instead of the caller.
        try
        {
            PortalParameters params = new PortalParameters(portal);
            TaskListener<PortalItem> handler = new TaskListener<PortalItem>() {

                @Override
                public void onError(Throwable error) {
                    portalListener.onError(error);
                }

                @Override
                public void onCompletion(short completionCode, PortalItem taskResult) {
                    // 1 means the task completed successfully
                    if (completionCode == TaskListener.ON_OK)
                    {
                        portalListener.onCallback(taskResult);
                    }
                }
            };
            PortalFetchItem portalFetchItem = new PortalFetchItem(params,
                    portal.findSharingUrl(), itemId, portal.credentials,
                    handler);
            TaskExecutor.service.submit(portalFetchItem);
        } catch (EsriSecurityException e)
        {
            portalListener.onError(e);
        }
    }

	/**
	 * Fetch a portal item for the specified portal
	 * @param portal The portal where the item resides
	 * @param itemId The portal specific identifier of the item being
	 * fetched.
	 * @return The fetched portal item.
	 * @throws Exception on communication errors.
	 */
	public static PortalItem fetchItem(
			Portal portal,
			String itemId)
			throws Exception
    {
        PortalParameters params = new PortalParameters(portal);
		PortalFetchItem portalFetchItem = new PortalFetchItem(params,
				portal.findSharingUrl(), itemId, portal.credentials);

        return portalFetchItem.execute();
    }

	/**
	 * Fetches the data.
	 * @return the JsonParser object to process the data
	 * @throws Exception on communication errors.
	 */
	public JsonParser fetchData()
			throws Exception
    {
        PortalParameters params = new PortalParameters(portal);
		PortalFetchItemData portalFetchItemData = new PortalFetchItemData(
				params,
				portal.findSharingUrl(), itemId, portal.credentials);
		return portalFetchItemData.execute();
    }

    /**
     * Fetches the comments on the item and passes the
     * result asynchronously to the client supplied callback object.
     * @param portalListener The handler will be called with the
     * results of the fetch operation.
     * @deprecated This method is deprecated in favor of synchronous
     * version: {@link #fetchComments()}
     */
    @Deprecated
    public void fetchComments(
            final PortalListener<List<PortalItemComment>> portalListener)
    {
        // A null or empty id gives the listener null at once, and nothing is submitted.
        if ((itemId == null) || "".equals(itemId)) {
            portalListener.onCallback(null);
            return;
        }
        try
        {
            PortalParameters params = new PortalParameters(portal);
            TaskListener<List<PortalItemComment>> handler =
                    new TaskListener<List<PortalItemComment>>()
            {

                @Override
                public void onError(Throwable error) {
                    portalListener.onError(error);
                }

                @Override
                public void onCompletion(short completionCode,
                                         List<PortalItemComment> taskResult) {
                    // Same rule as fetchItem: completion codes other than 1 never reach the
                    // listener, which then gets no callback at all.
                    if (completionCode == TaskListener.ON_OK)
                    {
                        portalListener.onCallback(taskResult);
                    }
                }
            };
            PortalFetchItemComment portalFetchItemComment = new PortalFetchItemComment(
                    params, portal.findSharingUrl(), itemId, portal.credentials,
                    handler);
            TaskExecutor.service.submit(portalFetchItemComment);
        } catch (EsriSecurityException e)
        {
            portalListener.onError(e);
        }
    }

	/**
	 * Fetches the comments on the item.
	 * @return the list of all the comments
	 * @throws Exception on communication errors.
	 */
	public List<PortalItemComment> fetchComments()
			throws Exception
    {
        // An item with a null or empty id returns null without contacting the portal. fetchGroups
        // and fetchRelatedItems follow the same rule.
        if ((itemId == null) || "".equals(itemId)) {
            return null;
        }
        PortalParameters params = new PortalParameters(portal);
		PortalFetchItemComment portalFetchItemComment = new PortalFetchItemComment(
				params, portal.findSharingUrl(), itemId, portal.credentials);
		return portalFetchItemComment.execute();
    }

	/**
	 * Fetch the groups to which the item belongs.
	 * @return list of groups,
	 * @throws Exception on communication errors.
	 */
	public List<PortalGroup> fetchGroups()
			throws Exception
    {
        if ((itemId == null) || "".equals(itemId)) {
            return null;
        }
        PortalParameters params = new PortalParameters(portal);
		PortalFetchItemGroups portalFetchItemGroups = new PortalFetchItemGroups(
				params, portal.findSharingUrl(), itemId, portal.credentials);

		return portalFetchItemGroups.execute();
    }

    /**
     * Fetch related items for this item.
     * @param type The relationship type
     * @param listener Callback object
     * @deprecated this method call is deprecated in favour of the {@link #fetchRelatedItems(com.esri.core.portal.PortalRelationshipType, com.esri.core.portal.PortalRelationshipDirection)} method.
     */
    @Deprecated
    void fetchRelatedItems(
            PortalRelationshipType type, final PortalListener<List<PortalItem>> listener) {
        // Delegates with no direction, so only the relationship type filters the result.
        fetchRelatedItems(type, null, listener);
    }

	void fetchRelatedItems(
			PortalRelationshipType type,
			PortalRelationshipDirection direction, 
			final PortalListener<List<PortalItem>> portalListener)
    {
        // Checked before the type, so an item without an id reports null even when type is null.
        if ((itemId == null) || "".equals(itemId)) {
            portalListener.onCallback(null);
            return;
        }
        PortalParameters params = new PortalParameters(portal);
		// A null type is reported to the listener and nothing is submitted.
		if (type == null) {
			portalListener.onError(new PortalException("Parameter cannot be null."));
			return;
		}
		
		params.setRelationshipType(type);
		// With no direction, the relationship direction parameter is never set.
		if (direction != null) {
			params.setRelationshipDirection(direction);
		}

		try
		{
			TaskListener<List<PortalItem>> handler = new TaskListener<List<PortalItem>>() {

				@Override
                public void onError(Throwable error) {
                    portalListener.onError(error);
                }

				@Override
                public void onCompletion(short completionCode,
                                         List<PortalItem> taskResult) {
                    // Unlike the other handlers, this one forwards the result whatever the
                    // completion code.
                    portalListener.onCallback(taskResult);
                }
            };
            PortalFetchRelatedItems portalFetchRelatedItems = new PortalFetchRelatedItems(
                    params, portal.findSharingUrl(), itemId, portal.credentials,
                    handler);
            TaskExecutor.service.submit(portalFetchRelatedItems);
		} catch (EsriSecurityException e)
		{
			portalListener.onError(e);
        }
    }

	/**
	 * Fetches the items related by the given relationship type from ArcGIS Online or Portal
	 * and returns the results to the provided parameter object.
	 * @param direction the direction of the relationship to use to filter the related items on
	 * @param type the relationship type
	 * @return list of portal items or null if the item has no identifier
	 * @throws Exception on communication errors.
	 */
	public List<PortalItem> fetchRelatedItems(
			PortalRelationshipType type,
			PortalRelationshipDirection direction)
		throws Exception
    {
        if ((itemId == null) || "".equals(itemId)) {
            return null;
        }
        
		if (type == null) {
			throw new PortalException("parameter cannot be null.");
		}

        PortalParameters params = new PortalParameters(portal);
		params.setRelationshipType(type);
		if (direction != null) {
			params.setRelationshipDirection(direction);
		}

		PortalFetchRelatedItems portalFetchRelatedItems = new PortalFetchRelatedItems(
				params, portal.findSharingUrl(), itemId, portal.credentials);

		return portalFetchRelatedItems.execute();
    }

    /**
     * Fetches the thumbnail and passes it asynchronously to the client
     * supplied callback object.
     * @param portalListener The handler will be called with the
     * results of the fetch operation.
     */
    public void fetchThumbnail(final PortalListener<byte[]> portalListener) {
        // A null, blank or literal "null" (any case) file name means no thumbnail. The listener
        // gets null at once and nothing is submitted.
        if ((thumbnailFileName == null) || (thumbnailFileName.trim().length() == 0) ||
                "null".equalsIgnoreCase(thumbnailFileName)) {
            portalListener.onCallback(null);
            return;
        }
        try
        {
            TaskListener<byte[]> handler = new TaskListener<byte[]>() {

                @Override
                public void onError(Throwable error) {
                    portalListener.onError(error);
                }

                @Override
                public void onCompletion(short completionCode, byte[] taskResult) {
                    // Codes other than 1 produce no callback.
                    if (completionCode == TaskListener.ON_OK)
                    {
                        portalListener.onCallback(taskResult);
                    }
                }
            };
            PortalFetchThumbnail portalFetchThumbnail = new PortalFetchThumbnail(
                    getThumbnailURL(), portal.credentials, handler);

            // Thumbnails go to TaskExecutor.single, not to TaskExecutor.service like the other
            // fetches.
            TaskExecutor.single.submit(portalFetchThumbnail);
        } catch(EsriSecurityException e)
        {
            portalListener.onError(e);
        }
    }

	/**
	 * Fetches the thumbnail from the portal with given URI.
	 * @return the thumbnail or null if its nonexistent
	 * @throws Exception on communication errors.
	 */
	public byte[] fetchThumbnail()
			throws Exception
    {
        // Same no-thumbnail rule as the asynchronous version; null is returned without a request.
        if ((thumbnailFileName == null) || (thumbnailFileName.trim().length() == 0) ||
                "null".equalsIgnoreCase(thumbnailFileName)) {
            return null;
        }

		PortalFetchThumbnail portalFetchThumbnail = new PortalFetchThumbnail(
				getThumbnailURL(), portal.credentials);

        return portalFetchThumbnail.execute();
    }

	/**
	 * Builds sharingUrl + "/content/items/" + itemId + "/info/" + thumbnailFileName. For id abc
	 * and file t.png that is <sharingUrl>/content/items/abc/info/t.png. Callers check the file
	 * name before calling this.
	 */
	private final String getThumbnailURL()
			throws EsriSecurityException
    {
        return portal.findSharingUrl()+"/content/"+"items/"+itemId+"/info/"+thumbnailFileName ;
    }
	
	/**
	 * Builds an item from the JSON object the parser is positioned on, or returns null when the
	 * parser is not at an object start. Keys that are absent leave their fields null or zero.
	 */
	public static PortalItem fromJson(
			JsonParser parser,
			Portal portal) 
			throws Exception {
		if (!JsonUtil.isObjectStart(parser)) {
			return null;
		}
		PortalItem item = new PortalItem(portal);
		
    	// These features are enabled on the caller's parser and stay on after return. They let raw
    	// control characters inside strings and NaN/Infinity number tokens through, instead of
    	// failing the whole item.
    	parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
    	parser.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);
    	
		// Each pass reads a field name and then advances onto its value. Every branch must leave
		// the parser on the last token of that value, so the next nextToken() lands on a field
		// name or END_OBJECT.
		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String key = parser.getCurrentName();
			parser.nextToken();
			if (key.equals("accessInformation")) {
				item.credits = parser.getText();
			}
			else if (key.equals("avgRating")) {
				item.avgRating = parser.getFloatValue();
			}
			else if (key.equals("description")) {
				item.description = parser.getText();
			}
			else if (key.equals("extent")) {
				// A JSON null reads back as the text "null" here, as does the string "null", and
				// both leave extent null.
				if(parser.getText().equals("null"))
					item.extent = null;
				else
					parseExtent(parser, item);
			}
			else if (key.equals("id")) {
				item.itemId = parser.getText();
			}
			else if (key.equals("modified")) {
				item.modified = parser.getLongValue();
			}
			else if (key.equals("name")) {
				item.name = parser.getText();
			}
			else if (key.equals("numComments")) {
				item.numComments = parser.getIntValue();
			}
			else if (key.equals("numRatings")) {
				item.numRatings = parser.getIntValue();
			}
			else if (key.equals("numViews")) {
				item.numViews = parser.getIntValue();	
			}
			else if (key.equals("owner")) {
				item.owner = parser.getText();	
			}
			else if (key.equals("snippet")) {
				item.snippet = parser.getText();	
			}
			else if (key.equals("spatialReference")) {
				String sp = parser.getText();
				if (sp == null || "null".equals(sp)) {
					item.spatialReference = null;	
				}
				else {
					item.spatialReference = createSpatialReference(sp);					
				}
			}
			else if (key.equals("tags")) {
				// Expects an array of strings and adds each element's text in order. A repeated
				// tags key replaces the earlier list.
				item.tags = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
				{
					item.tags.add(parser.getText());
				}
			}
			else if (key.equals("thumbnail")) {
				item.thumbnailFileName = parser.getText();	
			}
			else if (key.equals("title")) {
				item.title = parser.getText();	
			}
			else if (key.equals("type")) {
				item.type = PortalItemType.getByValue(parser.getText());	
			}
            else if (key.equals("created")) {
                item.created = parser.getLongValue();
            }
			else if (key.equals("uploaded")) {
				// created and uploaded both write the same field, so whichever key appears later
				// in the object wins.
				item.created = parser.getLongValue();
			}
			else if (key.equals("access")) {
				// Requires a non-null portal whenever the access key is present.
				item.access = PortalAccess.getByValue(parser.getText(), portal.isPreVersion162());	
			}
			else if (key.equals("url")) {
				item.url = parser.getText();
			}
			else if (key.equals("licenseInfo")) {
				item.licenseInfo = parser.getText();
			}
			else if (key.equals("ownerFolder")) {
				item.ownerFolder = parser.getText();
			}
			else if (key.equals("typeKeywords")) {
				item.typeKeywords = new ArrayList<String>();
				while (parser.nextToken() != JsonToken.END_ARRAY)
				{
					item.typeKeywords.add(parser.getText());
				}
			}
			else if (key.equals("properties")) {
				// A fresh map is made for each properties key, so a repeated key replaces rather
				// than merges.
				item.properties = new HashMap<String, Object>();
				JsonUtil.parseHashMap(parser, item.properties);
			}
			else {
				// Unknown keys may hold objects or arrays. skipChildren moves to their end token
				// so the loop stays aligned; scalar values need no skipping.
				parser.skipChildren();	
			}
		}
		return item;
	}

	/**
	 * Accepts either a digit-only wkid or any other string passed to
	 * SpatialReference.create(String). A value such as "1234" takes the integer path, and anything
	 * Integer.parseInt rejects takes the string path. If that also throws, a message goes to
	 * stderr and null is returned, so callers get a null spatial reference rather than an
	 * exception.
	 */
	private static SpatialReference createSpatialReference(String wkid) {
		SpatialReference sp = null;
		try	{
			int wkidInteger = Integer.parseInt(wkid);
			sp = SpatialReference.create(wkidInteger);
		} catch (NumberFormatException e1) {
			try {
				sp = SpatialReference.create(wkid);				
			} catch (Exception e2) {
				System.err.println("Unable to construct spatial reference from " + wkid);
			}
		}
		return sp;
	}

	/**
	 * Reads the extent as two coordinate pairs, [[xmin, ymin], [xmax, ymax]], starting with the
	 * parser on the outer START_ARRAY. For example [[-10, 20], [30, 40]] gives Envelope(-10, 20,
	 * 30, 40). It leaves the parser on the outer END_ARRAY, so the caller's field loop resumes at
	 * the next field name. If the first inner token is not an array, item.extent is left
	 * untouched. A JsonParseException is printed to stderr and swallowed.
	 */
	private static void parseExtent(JsonParser parser, PortalItem item) throws IOException {
		try
		{
			parser.nextToken();
			if(parser.getCurrentToken()==JsonToken.START_ARRAY)
			{
				parser.nextToken();
				double xmin=parser.getDoubleValue();
				parser.nextToken();
				double ymin=parser.getDoubleValue();
				// Steps over the first pair's END_ARRAY and onto the second pair's START_ARRAY
				// before reading xmax.
				parser.nextToken();
				parser.nextToken();
				parser.nextToken();
				double xmax=parser.getDoubleValue();
				parser.nextToken();
				double ymax=parser.getDoubleValue();
				// Consumes the inner END_ARRAY and then the outer one. Dropping either call would
				// leave the caller's key/value loop one token out of step.
				parser.nextToken();
				parser.nextToken();
				item.extent = new Envelope(xmin, ymin, xmax, ymax);
			}
		}catch(JsonParseException r)
		{	
			System.err.println("Error occurred while parsing the extent field of this Item"+" : "+item.itemId);
		}
	}
	
	/**
	 * Builds an item from a map of already-typed values. Values are cast directly, so a key
	 * expected to hold a String but holding another type throws ClassCastException. A tags List is
	 * stored as given, not copied. A String[] is wrapped by Arrays.asList, which is fixed-size and
	 * backed by that array. Absent keys leave their fields null.
	 */
	public static PortalItem fromProps(
			Map<String, Object> props,
			Portal portal)
			throws IOException, EsriSecurityException
    {
		PortalItem item = new PortalItem(portal);
		item.name = (String) props.get("name");
		item.type = (PortalItemType) props.get("type");
		item.description = (String) props.get("description");
		item.snippet = (String) props.get("snippet");
		Object accessObj = props.get("access");
		if (accessObj != null) {
			// The portal is consulted only when an access value is present, and it is the value's
			// toString() text that gets mapped.
			item.access = PortalAccess.getByValue(accessObj.toString(), portal.isPreVersion162());
		}
		
		item.title = (String) props.get("title");
		Object tagObj = props.get("tags");
		if (tagObj instanceof List<?>){
			item.tags = (List<String>)tagObj;
		}
		else if (tagObj instanceof String[]){
			item.tags = Arrays.asList((String[]) tagObj);
		}
		item.credits = (String) props.get("accessInformation");
		item.licenseInfo = (String) props.get("licenseInfo");

		item.thumbnailFileName = (String) props.get("thumbnail");
		
		// the extent is either an Envelope or its JSON text
		Object extentObj = props.get("extent");
		if (extentObj instanceof Envelope){
			item.extent = (Envelope)extentObj;
		}
		else if (extentObj instanceof String){
		      // Moves the new parser onto the outer START_ARRAY, where parseExtent expects to
		      // begin, just as fromJson leaves it.
		      JsonParser parser = new JsonFactory().createJsonParser((String)extentObj);
		      parser.nextToken();
			  parseExtent(parser, item);
		}
		
		// the spatial reference is either a SpatialReference or a wkid / wkt string
		Object spObj = props.get("spatialReference");
		if (spObj instanceof SpatialReference){
			item.spatialReference = (SpatialReference)spObj;
		}
		else if (spObj instanceof String){
		    item.spatialReference = createSpatialReference((String) spObj);
		}
		
		return item;
    }

	/**
	 * Returns the ArcGIS Online or Portal from which this item was accessed from.
	 * @return Portal
	 */
	public Portal getPortal() {
		return portal;
	}

	/**
	 * Returns a unique string identifier for this item.
	 * @return String
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Returns the owner of the item, or the user that first uploaded the item to the Portal.
	 * @return String
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * Returns the date the item was created, in milliseconds since January 1, 1970 (epoch).
	 * The value is read only and cannot be set.
	 * @return long
	 */
	public long getCreated() {
		return created;
	}

	/**
	 * Returns the date the item was last modified, in milliseconds since January 1, 1970 (epoch).
	 * The value is read only and cannot be set.
	 * @return long
	 */
	public long getModified() {
		return modified;
	}

	/**
	 * Returns the portal-specific name of the item.
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the item's user-friendly name.
	 * @return String
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the friendly name of the resource type.
	 * @return PortalItemType
	 */
	public PortalItemType getType() {
		return type;
	}

	/**
	 * Returns the description of the item. The description should provide detailed information about the item such as
	 * its purpose and use.
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the tags listed for the item. Tags are key words or phrases used to describe the item. Tags are
	 * frequently used in searching, so their proper use can greatly improve the items utility.
	 * @return List of String
	 */
	public List<String> getTags() {
		return tags;
	}

	/**
	 * Returns the snippet or high-level summary of the item. The snippet should provide a short summary of the item.
	 * @return String
	 */
	public String getSnippet() {
		return snippet;
	}

	/**
	 * Returns the file name of the thumbnail for the item.
	 * @return String
	 */
	public String getThumbnailFileName() {
		return thumbnailFileName;
	}

	/**
	 * Returns the bounding box for the item. The value returned is defined as [ [west, south], [east, north] ] and
	 * only applicable to spatially-aware resources.
	 * @return Envelope
	 */
	public Envelope getExtent() {
		return extent;
	}

	/**
	 * Returns the spatial reference for geometry properties.
	 * @return SpatialReference
	 */
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}

	/**
	 * Returns the credits attributed for the item. The value returned is a string
	 * that is the entity to be credited. For example, data provided by an agency.
	 * @return String
	 */
	public String getCredits() {
		return credits;
	}

	/**
	 * Returns the license information for the item.
	 * @return String
	 */
	public String getLicenseInfo() {
		return licenseInfo;
	}

	/**
	 * Returns the count of the total number of times the item has had comments posted during its life span.
	 * The value is read only and cannot be set.
	 */
	public int getNumComments() {
		return numComments;
	}

	/**
	 * Returns the count of the total number of times the item has been rated during its life span.
	 * The value is read only and cannot be set.
	 */
	public int getNumRatings() {
		return numRatings;
	}

	/**
	 * Returns the calculated average rating of the item based on user ratings.
	 * The value is read only and cannot be set.
	 */
	public float getAvgRating() {
		return avgRating;
	}

	/**
	 * Returns the total number of times the item has been viewed during its life span. The value is read only and
	 * cannot be set.
	 */
	public int getNumViews() {
		return numViews;
	}

	/**
	 * Returns the access level for the item.
	 */
	public PortalAccess getAccess() {
		return access;
	}

	/**
	 * Sets the access level for the item.
	 */
	public void setAccess(PortalAccess access) {
		this.access = access;
	}

	/**
	 * Returns the URL for this item.
	 */
	public String getUrl() {
		return url;
	}

    /**
     * Returns the owner folder for the item.
     */
    public String getOwnerFolderId() {
        return ownerFolder;
    }

    /**
     * Returns the type keywords listed for the item.
     */
    public List<String> getTypeKeywords() {
        return typeKeywords;
    }

    /**
     * Returns the properties defined for the item.
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Covers the same fields as equals. extent, spatialReference, url and portal are left out of
     * both, and the two lists must be kept in step.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((access == null) ? 0 : access.hashCode());
		result = prime * result + ((credits == null) ? 0 : credits.hashCode());
		// floatToIntBits matches the bit comparison in equals, so NaN equals NaN while 0.0f and
		// -0.0f differ.
		result = prime * result + Float.floatToIntBits(avgRating);
		result = prime * result
                + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result
                + ((licenseInfo == null) ? 0 : licenseInfo.hashCode());
		// Folds the 64-bit time into 32 bits by XOR of its high and low halves, as Long.hashCode
		// does.
		result = prime * result + (int) (modified ^ (modified >>> 32));
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + numComments;
		result = prime * result + numRatings;
		result = prime * result + numViews;
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		result = prime * result + ((snippet == null) ? 0 : snippet.hashCode());
		result = prime * result + ((tags == null) ? 0 : tags.hashCode());
		result = prime
                * result
                + ((thumbnailFileName == null) ? 0 : thumbnailFileName
                .hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + (int) (created ^ (created >>> 32));
        result = prime * result + ((ownerFolder == null) ? 0 : ownerFolder.hashCode());
        result = prime * result + ((typeKeywords == null) ? 0 : typeKeywords.hashCode());
        result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalItem))  //Use instanceof to test if obj is of correct type,
			return false;
		PortalItem other = (PortalItem) obj;
		// access and type are compared by reference, not with equals().
		if (access != other.access)
			return false;
		if (credits == null) {
			if (other.credits != null)
				return false;
		} else if (!credits.equals(other.credits))
			return false;
		if (Float.floatToIntBits(avgRating) != Float.floatToIntBits(other.avgRating))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (licenseInfo == null) {
			if (other.licenseInfo != null)
				return false;
		} else if (!licenseInfo.equals(other.licenseInfo))
			return false;
		if (modified != other.modified)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (numComments != other.numComments)
			return false;
		if (numRatings != other.numRatings)
			return false;
		if (numViews != other.numViews)
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		if (snippet == null) {
			if (other.snippet != null)
				return false;
		} else if (!snippet.equals(other.snippet))
			return false;
		if (tags == null) {
			if (other.tags != null)
				return false;
		} else if (!tags.equals(other.tags))
			return false;
		if (thumbnailFileName == null) {
			if (other.thumbnailFileName != null)
				return false;
		} else if (!thumbnailFileName.equals(other.thumbnailFileName))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (type != other.type)
			return false;
        if (created != other.created)
            return false;
        if (!Objects.equals(ownerFolder, other.ownerFolder))
            return false;
        if (!Objects.equals(typeKeywords, other.typeKeywords))
            return false;
        if (!Objects.equals(properties, other.properties))
            return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalItem [itemId=");
		builder.append(itemId);
		builder.append(", owner=");
		builder.append(owner);
		builder.append(", created=");
		builder.append(created);
		builder.append(", modified=");
		builder.append(modified);
		builder.append(", name=");
		builder.append(name);
		builder.append(", title=");
		builder.append(title);
		builder.append(", type=");
		builder.append(type);
		builder.append(", description=");
		builder.append(description);
		builder.append(", tags=");
		builder.append(tags);
		builder.append(", snippet=");
		builder.append(snippet);
		builder.append(", thumbnail=");
		builder.append(thumbnailFileName);
		builder.append(", extent=");
		builder.append(extent);
		builder.append(", spatialReference=");
		builder.append(spatialReference);
		builder.append(", credits=");
		builder.append(credits);
		builder.append(", licenseInfo=");
		builder.append(licenseInfo);
		builder.append(", numComments=");
		builder.append(numComments);
		builder.append(", numRatings=");
		builder.append(numRatings);
		builder.append(", avgRating=");
		builder.append(avgRating);
		builder.append(", numViews=");
		builder.append(numViews);
		builder.append(", access=");
		builder.append(access);
        builder.append(", ownerFolder=");
        builder.append(ownerFolder);
        builder.append(", typeKeywords=");
        builder.append(typeKeywords);
        builder.append(", properties=");
        builder.append(properties);
		builder.append("]");
		return builder.toString();
	}

    /**
     * Nulls the reference fields, including portal. The counts, avgRating, created, modified,
     * thumbnailFileName and url keep their values.
     */
    public void clear() {
		access = null;
		credits = null;
		description = null;
		extent = null;
		itemId = null;
		licenseInfo = null;
		name = null;
		owner = null;
		portal = null;
		snippet = null;
		spatialReference = null;
		tags = null;
		title = null;
		type = null;
        ownerFolder = null;
        typeKeywords = null;
        properties = null;
	}

    /**
     * Returns the URL of the HTML page that shows details of the item.
     */
	public String getPortalItemUrl(){
		// Builds <portal url>/home/item.html?id=<itemId>.
		return getPortal().getUrl() + "/home/item.html?id=" + getItemId();
	}
}
