/*
 * Adds content management to Portal for the signed-in user: it creates, uploads, updates, shares,
 * publishes and deletes items, creates folders and hosted feature services, and builds OAuth
 * authorize URLs. Request URLs start from findSharingUrl() and, for content calls, the
 * credentials' user name; form parameters mostly come from p, which always adds f=json. Answers
 * are read either into a Jackson tree by dump or by stepping through the streaming parser. Uploads
 * follow a fixed order: send or commit the file, wait in pollStatus until the server reports
 * completed, fetch the item again, then apply sharing through setSharing. Publishing picks a free
 * service name, fetches the new service item and, for map and image services, starts a tile
 * update.
 */
package com.esri.core.extensions;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.io.handler.ByteArrayHandler;
import com.esri.core.internal.io.handler.JsonHandler;
import com.esri.core.internal.io.handler.ServiceCredentials;
import com.esri.core.internal.io.handler.XJsonHandler;
import com.esri.core.internal.util.JsonUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.portal.Portal;
import com.esri.core.portal.PortalAccess;
import com.esri.core.portal.PortalFolder;
import com.esri.core.portal.PortalGroup;
import com.esri.core.portal.PortalItem;
import com.esri.core.portal.PortalUser;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.corebounce.io.IOCancelException;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;

public class XPortal extends Portal {

    private static final boolean DBG = false;

    public static final String LINK_ACCOUNT = "https://www.arcgis.com/home/pages/Account/link_account_callback.html";

    public static final String REDIRECT = "urn:ietf:wg:oauth:2.0:oob";

    public static final int REFRESH_TOKEN_EXPIRATION = 20160; // Two weeks in minutes.

    /**
     * Client IDs used to authorize access to the user's portal/ArcGIS Online portal/organization.
     */
    public enum ClientID {
        /**
         * Each constant's name is sent as it stands as the client_id value in authorizationURL, so
         * the spelling and case must match the registered client id.
         */
        CityEngine, cityenginedesktop, arcgisonline
    }

    // Service types.

    public static final String SERVICE_TYPE_FEATURE_SERVICE = "Feature Service";
    /**
     * Used as the type in isServiceNameAvailable; tile packages are checked against this and
     * "Image Service".
     */
    public static final String SERVICE_TYPE_MAP_SERVICE = "Map Service";
    /**
     * The only type checked when a scene package is published.
     */
    public static final String SERVICE_TYPE_SCENE_SERVICE = "Scene Service";

    /**
     * Responses supported for user/client authorization.
     */
    public enum ResponseType {
        /**
         * The constant name is appended unchanged as the response_type query value.
         */
        token, code
    }

    /**
     * Possible endpoint for authorizing a user/client.
     */
    public enum Endpoint {
        /**
         * Chooses the host in authorizationURL; only PORTAL uses the caller's portal URL, the
         * others use fixed hosts.
         */
        AGO, PORTAL, DEVEXT, QAEXT
    }

    public XPortal(String baseUrl, String sharingPath, UserCredentials creds) {
        super(baseUrl, sharingPath, creds);
    }

    public XPortal(String itemUrl, UserCredentials creds) {
        super(itemUrl, creds);
    }

    /**
     * Creates an item without a file, using only the prototype's properties, then applies the
     * prototype's access and the given groups. It expects the answer to carry an "id" field.
     * Existing group sharing is not removed because ResetGroups.No is passed.
     */
    public PortalItem addItem(PortalItem prototype, String[] groups)
            throws JsonProcessingException, IOException, EsriSecurityException, Exception {

        // A null item id gives the user's root content URL, so this posts to
        // .../content/users/<user>/addItem.
        String req = reqURL(/* itemId= */null, "addItem");
        // Create item.
        String itemId = dump(req,
                JsonHandler.post(req, getParams(prototype, p()),
                        ServiceCredentials.getInstance(req, getCredentials()))) //
                                .get("id")
                                .getTextValue();
        // The item is fetched again so the returned object holds what the server stored, not the
        // prototype.
        PortalItem item = PortalItem.fetchItem(this, itemId);

        setSharing(item, prototype.getAccess(), groups, ResetGroups.No);
        return item;
    }

    /**
     * Uploads a file as a new item into the given folder, or into the root folder when folderId is
     * null. The first map names the upload (itemType=file plus the prototype's name), and the
     * second map carries the item properties with async=true. UploadInput streams the file and
     * reports to the monitor.
     */
    public PortalItem addItemAsFile(PortalItem prototype, String folderId, String[] groups, IProgressMonitor monitor,
            File file) throws IOException, EsriSecurityException, Exception {

        String location = folderReqURL(folderId, "addItem");
        // Create item.
        String itemId = dump(location,
                XJsonHandler.post(location, p("itemType", "file", "name", prototype.getName()),
                        getParams(prototype, p("async", "true")), new UploadInput(file, monitor),
                        ServiceCredentials.getInstance(location, getCredentials()))) //
                                .get("id")
                                .getTextValue();
        // With async=true the server may still be processing the upload, so the item is fetched
        // only after the status reports completed.
        pollStatus(itemId, monitor);
        PortalItem item = PortalItem.fetchItem(this, itemId);

        setSharing(item, prototype.getAccess(), groups, ResetGroups.No);
        return item;
    }

    /**
     * Whether setting the sharing also removes the item from groups that are no longer listed.
     */
    public enum ResetGroups {
        Yes, No
    }

    /**
     * Does nothing when access is null. With reset Yes and access PRIVATE or SHARED, it first
     * unshares from groups: PRIVATE drops every group, and SHARED drops only groups missing from
     * the list. It then posts share with parameters for the access level and finally updates the
     * local item. Example: item in groups A,B; SHARED with [B,C] and reset Yes unshares "A", then
     * shares with groups "B,C".
     */
    public void setSharing(PortalItem item, PortalAccess access, String[] groups, ResetGroups reset)
            throws JsonProcessingException, IOException, EsriSecurityException, Exception {

        if (access != null) {
            // Untag now unused groups.
            if ((access == PortalAccess.PRIVATE || access == PortalAccess.SHARED) && (reset == ResetGroups.Yes)) {
                List<PortalGroup> itemGroups = item.fetchGroups();
                List<String> toRemove = new ArrayList<>();
                for (PortalGroup group : itemGroups) {
                    String groupId = group.getGroupId();
                    // The empty branch keeps the group; a PRIVATE access never keeps one.
                    if (access != PortalAccess.PRIVATE && ArrayUtilities.containsEquals(groups, groupId)) {
                        // Keep existing group if still listed.
                    } else {
                        toRemove.add(groupId);
                    }
                }
                // The unshare request is sent only when at least one group has to go.
                if (toRemove.size() > 0) {
                    String reqtop = reqURL(item.getItemId(), "unshare");
                    // The group ids are joined with commas into a single form value.
                    JsonParser unshare = JsonHandler.post(reqtop,
                            p("groups", TextUtilities.toString("", ",", "", toRemove, 0)),
                            ServiceCredentials.getInstance(reqtop, getCredentials()), true, false);
                    dump(reqtop, unshare);
                }
            }
            // Make currently selected.
            {
                String shareReq = reqURL(item.getItemId(), "share");
                Map<String, String> params;
                // ORGANIZATION and PUBLIC send no groups field, and PUBLIC also sends no org
                // field.
                switch (access) {
                case PRIVATE:
                    // An empty groups value together with org and everyone false stands for
                    // PRIVATE.
                    params = p("org", "false", "everyone", "false", "groups", "");
                    break;
                case SHARED:
                    params = p("org", "false", "everyone", "false", //
                            "groups", TextUtilities.toString("", ",", "", groups, 0));
                    break;
                case ORGANIZATION:
                    params = p("org", "true", "everyone", "false");
                    break;
                case PUBLIC:
                    params = p("everyone", "true");
                    break;
                // Any other access value is sent the same way as PRIVATE.
                default:
                    params = p("org", "false", "everyone", "false", "groups", "");
                    break;
                }
                JsonParser resultShare = JsonHandler.post(shareReq, params,
                        ServiceCredentials.getInstance(shareReq, getCredentials()), true, false);
                dump(shareReq, resultShare);
            }
            // This is reached only after the share post returned, so if a request throws, the
            // local access stays unchanged.
            item.setAccess(access);
        }
    }

    /**
     * Copies access and, for SHARED sources, the source's group ids onto another item. When reset
     * is No and both items already have the same access, nothing is sent, so differing group lists
     * are left as they are.
     */
    public void setSharingFromOtherItem(PortalItem toUpdateItem, PortalItem fetchFromItem, ResetGroups reset)
            throws JsonProcessingException, IOException, EsriSecurityException, Exception {
        if (reset == ResetGroups.Yes || toUpdateItem.getAccess() != fetchFromItem.getAccess()) {
            String[] groups;
            if (fetchFromItem.getAccess() == PortalAccess.SHARED) {
                // Only the ids are needed, because setSharing compares and posts group ids.
                groups = fetchFromItem.fetchGroups().stream().map(PortalGroup::getGroupId).toArray(String[]::new);
            } else {
                // Non-shared sources pass no groups; a PRIVATE target then has all groups removed
                // when reset is Yes.
                groups = new String[] {};
            }
            setSharing(toUpdateItem, fetchFromItem.getAccess(), groups, reset);
        }
    }

    public PortalItem updateItem(PortalItem item, IProgressMonitor monitor, File file, boolean extract)
            throws JsonProcessingException, FileNotFoundException, IOException, EsriSecurityException, Exception {
        return updateItem(item.getItemId(), monitor, file, extract);
    }

    /**
     * Replaces an item's file in three posts that must run in this order: update switches the item
     * to a multipart upload, addPart sends the whole file as part 1, and commit ends the upload.
     * pollStatus then waits for server processing before the item is fetched again. The extract
     * flag becomes the "overwrite" form value.
     */
    public PortalItem updateItem(String itemId, IProgressMonitor monitor, File file, boolean extract)
            throws JsonProcessingException, FileNotFoundException, IOException, EsriSecurityException, Exception {
        {
            String update = reqURL(itemId, "update");
            JsonParser parse = JsonHandler.post(update,
                    p("multipart", "true", "file", file.getName(), "filename", file.getName(), "overwrite",
                            (extract ? "true" : "false"), "async", "false",
                            "url", itemURL(itemId)),
                    ServiceCredentials.getInstance(update, getCredentials()));
            dump(update, parse);

        }
        {
            String addPart = reqURL(itemId, "addPart");
            // The file is never split, so the part number is always "1".
            JsonParser parse = XJsonHandler.post(addPart, new UploadInput(file, monitor),
                    p("filename", file.getName(), "partNum", "1"),
                    ServiceCredentials.getInstance(addPart, getCredentials()));
            dump(addPart, parse);
        }
        {
            String commit = reqURL(itemId, "commit");
            JsonParser parse = JsonHandler.post(commit, p(), ServiceCredentials.getInstance(commit, getCredentials()));
            dump(commit, parse);
        }
        pollStatus(itemId, monitor);
        return PortalItem.fetchItem(this, itemId);
    }

    /**
     * Marks the monitor done first, then asks the item's status endpoint about once a second.
     * "completed" ends the loop, "failed" throws with the server's statusMessage, and any other
     * state waits 1000 ms. There is no time limit: only completion, failure or cancelling the
     * monitor ends the loop.
     */
    private void pollStatus(String itemId, IProgressMonitor monitor) throws JsonProcessingException, IOException, Exception, EsriSecurityException {
        monitor.done();
        String status = reqURL(itemId, "status");
        while (true) {
            // Cancellation is checked before every request, so a cancel takes effect within one
            // poll cycle.
            if (monitor.isCanceled()) {
                throw new IOCancelException();
            }
            JsonParser stat = JsonHandler.request(status, p(), ServiceCredentials.getInstance(status, getCredentials()));
            JsonNode tree = dump(status, stat);

            String state = tree.get("status").getTextValue();
            if ("failed".equals(state)) {
                throw new EsriServiceException(state + ":" + tree.get("statusMessage"));
            } else if ("completed".equals(state)) {
                break;
            } else {
                ThreadUtilities.sleep(1000);
            }
        }
    }

    /**
     * Updates the properties of the item and fetches it again.
     */
    public PortalItem updateItem(PortalItem item, Map<String, String> params) throws Exception {
        return updateItem(item.getItemId(), params);
    }

    /**
     * Updates the properties of the item and fetches it again.
     */
    public PortalItem updateItem(String itemId, Map<String, String> params) throws Exception {
        // The caller's map is sent as the first parameter map; the second map from p() contributes
        // only f=json.
        String update = reqURL(itemId, "update");
        JsonParser parce = XJsonHandler.post(update, params, p(),
                ServiceCredentials.getInstance(update, getCredentials()));
        dump(update, parce);
        return PortalItem.fetchItem(this, itemId);
    }

    public void deleteItem(PortalItem item) throws Exception {
        deleteItem(item.getItemId());
    }

    /**
     * Uses the bulk deleteItems endpoint with a single id in "items".
     */
    public void deleteItem(String itemId) throws Exception {
        String deleteItems = reqURL(/* itemId= */null, "deleteItems");
        JsonParser parce = XJsonHandler.post(deleteItems, p("items", itemId), null,
                ServiceCredentials.getInstance(deleteItems, getCredentials()));
        dump(deleteItems, parce);
    }

    /**
     * Creates a folder under the user's root content and reads the answer field by field until the
     * top-level "folder" value, which PortalFolder.fromJson parses. If the object ends without
     * that field, EsriServiceException is thrown with the title.
     */
    public PortalFolder createFolder(String title) throws Exception {

        String createFolder = reqURL(/* itemId= */null, "createFolder");
        JsonParser parce = JsonHandler.post(createFolder, p("title", title),
                ServiceCredentials.getInstance(createFolder, getCredentials()));
        while (true) {

            if (parce.nextToken() == JsonToken.END_OBJECT)
                break;
            String property = parce.getCurrentName();
            // Moves from the field name to its value, so fromJson starts on the folder object.
            parce.nextToken();
            if (property.equals("folder")) {
                return PortalFolder.fromJson(parce);
            }
        }
        throw new EsriServiceException("Failed to create folder '" + title + "'");
    }

    /**
     * Publishes a package item as a service and returns the new service item, fetched through the
     * owner's portal. Unless skipPostPublish is set, map and image services also get a tile
     * update.
     */
    public PortalItem publish(PortalItem owner, String name, boolean skipPostPublish) throws Exception {

        String publishedItemId = publishItem(owner, name);
        PortalItem item = PortalItem.fetchItem(owner.getPortal(), publishedItemId);
        if (!skipPostPublish) {
            postPublish(item);
        }
        return item;
    }

    private String publishItem(PortalItem owner, String name) throws Exception {

        String publish = reqURL(/* itemId= */null, "publish");
        JsonNode publishedItemObj = dump(publish,
                JsonHandler.post(publish, createPublishParameter(owner, name), ServiceCredentials.getInstance(publish, getCredentials())));
        // Only the first entry of the answer's services array decides the returned id.
        return getPublishedItemId(owner.getPortal(), publishedItemObj);
    }

    /**
     * Only tile and scene packages can be published. Tile packages reserve a name free for both
     * map and image services, while scene packages ask for a scene service output. Any other item
     * type throws IllegalArgumentException.
     */
    private Map<String, String> createPublishParameter(PortalItem item, String name) throws IOException {
        switch (item.getType()) {
        case TILE_PACKAGE:
            return p("itemId", item.getItemId(), "filetype", "tilePackage", "publishParameters",
                    createPublishedItemParameters(name, new String[] {SERVICE_TYPE_MAP_SERVICE, "Image Service"}));
        case SCENE_PACKAGE:
            return p("itemId", item.getItemId(), "filetype", "scenePackage", "outputType", "sceneService",
                    "publishParameters", createPublishedItemParameters(name, new String[] {SERVICE_TYPE_SCENE_SERVICE}));
        }
        throw new IllegalArgumentException("The given item cannot be published.");
    }

    /**
     * Builds the publishParameters JSON {"name": service name, "title": original name}. The
     * service name starts from a filtered version of name and, while it is taken, tries
     * legalTitle_0 up to legalTitle_19. That is at most 21 checks; if all are taken, legalTitle_19
     * is used anyway. If a check throws, a warning is logged and the name reached so far is used.
     */
    private String createPublishedItemParameters(String name, String[] types) throws IOException {

        StringWriter stringWriter = new StringWriter();
        JsonGenerator writer = JsonHandler.getJsonFactory().createJsonGenerator(stringWriter);
        writer.writeStartObject();
        String legalTitle = TextUtilities.filterFirstNotNumber(name, VALID_CHARS, "_");
        String title = legalTitle;
        try {

            int postfix = 0;
            while (!isServiceNameAvailable(title, types)) {
                // Trace: legalTitle is taken, so legalTitle_0 is tried with postfix 1; after
                // legalTitle_19 is tried, postfix is 20 and the loop stops on the next taken
                // answer.
                if (postfix < 20) {
                    title = legalTitle + "_" + postfix;
                    postfix++;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            Activator.getDefault().log.warning("Couldn't check for available service name.", e);
        }
        writer.writeStringField("name", title);
        writer.writeStringField("title", name);
        writer.writeEndObject();
        writer.close();

        return stringWriter.toString();
    }

    /**
     * Letters, digits and underscore, passed to filterFirstNotNumber with "_" as the replacement
     * argument.
     */
    private static final String VALID_CHARS = //
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";

    /**
     * A name counts as free only if it is free for every listed type; the first taken type stops
     * the checks. An empty array yields true.
     */
    private boolean isServiceNameAvailable(String name, String[] types) throws Exception {
        for (String type : types) {
            if (!isServiceNameAvailable(name, type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads services[0].serviceItemId from the publish answer. When that id is missing and success
     * is false, it throws IllegalStateException, with error.message as the reason when that is
     * text. Every other shape, including success true without an id or a missing or empty services
     * array, throws IOException.
     */
    private String getPublishedItemId(Portal portal, JsonNode publishedItemObj) throws IOException {
        if (!publishedItemObj.has("services"))
            throw new IOException("Illegal answer format.");
        JsonNode servicesArray = publishedItemObj.get("services");
        if (servicesArray.isArray() && servicesArray.has(0)) {
            JsonNode publishedItem = servicesArray.get(0);
            if (!publishedItem.has("serviceItemId")) {
                if (publishedItem.has("success")) {
                    final JsonNode successObject = publishedItem.get("success");
                    if (successObject.isBoolean()) {
                        if (!successObject.asBoolean()) {
                            if (publishedItem.has("error") && publishedItem.get("error").has("message")
                                    && publishedItem.get("error").get("message").isTextual()) {
                                final JsonNode message = publishedItem.get("error").get("message");
                                throw new IllegalStateException("Failed to publish this item. Reason: " + message
                                        .asText());
                            } else {
                                throw new IllegalStateException("Failed to publish this item.");
                            }
                        } else {
                            // Success without a service item id: the answer format is not as expected.
                            throw new IOException("Illegal answer format.");
                        }
                    }
                }
                throw new IOException("Illegal answer format.");
            } else {
                return publishedItem.get("serviceItemId").asText();
            }
        }
        throw new IOException("Illegal answer format.");
    }

    /**
     * Only MAP_SERVICE and IMAGE_SERVICE items get a tile update; other types return without a
     * request.
     */
    private void postPublish(PortalItem item) throws Exception {
        switch (item.getType()) {
        case MAP_SERVICE:
        case IMAGE_SERVICE:
            final JsonNode itemInformation = getItemInformation(item);
            publishTiles(item, itemInformation);
            break;
        }
    }

    /**
     * Requests the service URL itself with null parameters, so p's f=json is not added here, and
     * returns the whole answer as a tree.
     */
    private JsonNode getItemInformation(PortalItem item) throws Exception {
        return dump(item.getUrl(),
                JsonHandler.request(item.getUrl(), null, ServiceCredentials.getInstance(item.getUrl(), getCredentials())));
    }

    /**
     * Posts the levels and extent taken from the service description to updateTiles. Example:
     * ".../arcgis/rest/services/X/MapServer" becomes
     * ".../arcgis/rest/admin/services/X/MapServer/updateTiles".
     */
    private void publishTiles(PortalItem item, JsonNode node) throws Exception {
        String updateTiles = item.getUrl() + "/updateTiles";
        // Tile updates go through the admin REST endpoint.
        updateTiles = updateTiles.replaceAll("arcgis/rest/", "arcgis/rest/admin/");

        dump(updateTiles,
                JsonHandler.post(updateTiles, createPublishTileParameters(node), ServiceCredentials.getInstance(updateTiles, getCredentials())));
    }

    private Map<String, String> createPublishTileParameters(JsonNode node) throws IOException {
        return p("levels", extractLevels(node), "extent", extractExtent(node));
    }

    /**
     * Joins every tileInfo.lods[].level value with commas, for example levels 0, 1 and 2 give
     * "0,1,2". The last character is cut to drop the trailing comma, so at least one lod is
     * required; with none, substring(0, -1) throws.
     */
    private String extractLevels(JsonNode node) {
        final JsonNode tileInfoNode = node.get("tileInfo");
        final JsonNode levelsOfDetailsNode = tileInfoNode.get("lods");
        // Asserts run only when the JVM enables them; otherwise a non-array is not checked here.
        assert levelsOfDetailsNode.isArray();
        final StringBuilder buffer = new StringBuilder();
        for (final JsonNode levelOfDetailNode : levelsOfDetailsNode) {
            final JsonNode levelNode = levelOfDetailNode.get("level");
            buffer.append(levelNode.asText()).append(",");
        }
        return buffer.substring(0, buffer.length() - 1);
    }

    /**
     * Gives "xmin,ymin,xmax,ymax" from fullExtent, the order that createPublishTileParameters
     * sends as "extent".
     */
    private String extractExtent(JsonNode node) {
        final JsonNode fullExtentNode = node.get("fullExtent");
        final StringBuilder buffer = new StringBuilder();
        buffer.append(fullExtentNode.get("xmin").asText()).append(",");
        buffer.append(fullExtentNode.get("ymin").asText()).append(",");
        buffer.append(fullExtentNode.get("xmax").asText()).append(",");
        buffer.append(fullExtentNode.get("ymax").asText());
        return buffer.toString();
    }

    /**
     * Builds <sharing>/content/users/<user>, adding /items/<id> when an id is given. It needs
     * credentials with a user name.
     */
    private String itemURL(String itemId) throws EsriSecurityException {

        String loc = findSharingUrl() + "/content/users/" + getCredentials().getUserName();
        if (itemId != null) {
            loc += "/items/" + itemId;
        }
        return loc;
    }

    /**
     * Appends the operation name, for example reqURL("abc", "status") gives
     * .../users/<user>/items/abc/status.
     */
    private String reqURL(String itemId, String param) throws EsriSecurityException {
        return itemURL(itemId) + "/" + param;
    }

    /**
     * A folder URL has no /items segment: .../users/<user>/<folder>/<op>.
     */
    private String folderReqURL(String folderName, String param) throws EsriSecurityException {
        if (folderName == null) {
            return reqURL(/* itemId= */null, param);
        }
        return itemURL(/* itemId= */null) + '/' + folderName + '/' + param;
    }

    /**
     * Fills the given map in place and returns it, so the f=json that p already put there is kept.
     * Null properties become empty strings, and extent and spatialReference are sent only for
     * spatial item types.
     */
    private static Map<String, String> getParams(PortalItem update, Map<String, String> params) {
        params.put("name", str(update.getName()));
        params.put("type", str(update.getType().toString()));
        params.put("typeKeywords", str(XPortalItemType.typeKeywordsFor(update.getType())));
        params.put("description", str(update.getDescription()));
        params.put("snippet", str(update.getSnippet()));
        params.put("access", str(update.getAccess()));

        if (XPortalItemType.isSpatial(update.getType())) {
            params.put("extent", str(update.getExtent()));
            params.put("spatialReference", str(update.getSpatialReference()));
        }
        params.put("loadFrom", str("on"));
        // 256 * 1024 * 1024 = 268435456 bytes, sent as text.
        params.put("MAX_FILE_SIZE", str(256 * 1024 * 1024));

        params.put("title", str(update.getTitle()));
        params.put("tags", str(update.getTags()));
        params.put("accessInformation", str(update.getCredits()));
        params.put("licenseInfo", str(update.getLicenseInfo()));
        params.put("thumbnail", str(update.getThumbnailFileName()));

        return params;
    }

    private static String str(int i) {
        return Integer.toString(i);
    }

    /**
     * A null list becomes ""; otherwise the entries are joined with commas.
     */
    private static String str(List<String> ins) {
        return ins == null ? "" : TextUtilities.toString("", ",", "", ins, 0);
    }

    private static String str(SpatialReference s) {
        return s == null ? "" : s.getText();
    }

    private static String str(PortalAccess a) {
        return a == null ? "" : a.toString();
    }

    /**
     * Written as "xmin,ymin,xmax,ymax", the same order that extractExtent uses.
     */
    private static String str(Envelope e) {
        return e == null ? "" : e.getXMin() + "," + e.getYMin() + "," + e.getXMax() + "," + e.getYMax();
    }

    private static String str(String a) {
        return a == null ? "" : a;
    }

    /**
     * Reads arguments as key, value pairs and always sets f=json last, so an "f" argument is
     * overwritten. Example: p("title", "A") gives {title=A, f=json}. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value. Each call returns a new mutable map,
     * which getParams adds to.
     */
    public static Map<String, String> p(String... entries) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            String key = entries[i];
            String val = entries[i + 1];
            params.put(key, val);
        }
        params.put("f", "json");
        return params;
    }

    /**
     * readValueAsTree needs a codec on the parser, so an ObjectMapper is set first; this consumes
     * the whole answer value into a tree.
     */
    private static JsonNode dump(String url, JsonParser read) throws JsonProcessingException, IOException {
        read.setCodec(new ObjectMapper());
        return read.readValueAsTree();
    }

    // Additional methods

    /**
     * @return List of the existing tags of the user stored in the portal.
     */
    public List<String> getTags() throws JsonProcessingException, IOException, EsriSecurityException, Exception {
        // Asks the community tags endpoint and collects each entry's "tag" text in the order
        // returned.
        final String url_tags = findSharingUrl() + "/community/users/" + getCredentials().getUserName() + "/tags";
        List<String> taglist = new ArrayList<>();
        JsonParser getRequest = JsonHandler.request(url_tags, p(), ServiceCredentials.getInstance(url_tags, getCredentials()));
        JsonNode dump = dump(url_tags, getRequest);
        final JsonNode tagsnode = dump.get("tags");
        Iterator<JsonNode> elements = tagsnode.getElements();
        while (elements.hasNext()) {
            final JsonNode thisnode = elements.next();
            String tagname = thisnode.get("tag").getTextValue();
            taglist.add(tagname);
        }
        return taglist;
    }

    /**
     * Fetches the data stored with the given item.
     */
    public InputStream fetchItemData(PortalItem item) throws Exception {
        // Item data is read from content/items/<id>/data, a path without the user segment. The
        // stream is returned unread, so closing it is up to the caller.
        final String url_tags = findSharingUrl() + "/content/items/" + item.getItemId() + "/data";

        return ByteArrayHandler.requestInputStream(url_tags, null,
                ServiceCredentials.getInstance(url_tags, getCredentials())).getContent();
    }

    /**
     * Replaces an item's file and then its properties, and then applies sharing with reset Yes.
     * Properties are built by hand: description, title, tags and the like come from inParams,
     * while name, type and thumbnail come from the existing item. Access is not part of the
     * property update; only setSharing changes it.
     */
    public PortalItem updateItem(PortalItem owner, Map<String, Object> inParams, String[] groups, IProgressMonitor monitor, File file)
            throws IOException, EsriSecurityException, Exception {
        Map<String, String> params = new HashMap<>();
        params.put("f", "json");
        params.put("name", str(owner.getName()));
        params.put("type", str(owner.getType().toString()));
        params.put("typeKeywords", str(XPortalItemType.typeKeywordsFor(owner.getType())));
        params.put("description", str((String) inParams.get("description")));
        params.put("snippet", str((String) inParams.get("snippet")));
        if (XPortalItemType.isSpatial(owner.getType())) {
            if (owner.getExtent() != null) {
                params.put("extent", owner.getExtent().toString());
            }
            // An extent in inParams replaces the item's own extent; both are sent as toString()
            // text.
            if (inParams.containsKey("extent")) {
                params.put("extent", inParams.get("extent").toString());
            }
            if (owner.getSpatialReference() != null) {
                params.put("spatialReference", owner.getSpatialReference().toString());
            }
        }
        params.put("loadFrom", str("on"));
        params.put("MAX_FILE_SIZE", str(256 * 1024 * 1024));
        params.put("title", str((String) inParams.get("title")));
        // The "tags" value must be a String[] or null, otherwise the cast throws
        // ClassCastException.
        params.put("tags", str(inParams.get("tags") == null ? null : Arrays.asList((String[]) inParams.get("tags"))));
        params.put("accessInformation", str((String) inParams.get("accessInformation")));
        params.put("licenseInfo", str((String) inParams.get("licenseInfo")));
        params.put("thumbnail", str(owner.getThumbnailFileName()));

        // The file is uploaded with extract set to true, which posts "overwrite=true"; each call
        // returns a freshly fetched item.
        owner = updateItem(owner, monitor, file, true);
        owner = updateItem(owner, params);
        PortalAccess access = null;
        if (inParams.get("access") != null) {
            access = PortalAccess.getByValue(inParams.get("access").toString());
        }
        // A missing access value, or a null from getByValue, falls back to PRIVATE, which with
        // reset Yes removes all groups.
        if (access == null) {
            access = PortalAccess.PRIVATE;
        }
        setSharing(owner, access, groups, ResetGroups.Yes);
        return owner;
    }

    /**
     * When owner is null, create new item based on the given properties. Otherwise, update the existing owner.
     */
    public PortalItem addOrUpdateItem(PortalItem owner, Map<String, Object> inParams, PortalUser dashOrg, IProgressMonitor monitor,
            File file) throws IOException, EsriSecurityException, Exception {
        // Group titles are turned into ids before either branch, so both paths share the same
        // list.
        String[] groups = getGroups(dashOrg, inParams);

        if (owner == null) {
            // Create our prototype
            PortalItem uploadProto = PortalItem.fromProps(inParams, this);
            owner = addItemAsFile(uploadProto, null, groups, monitor, file);
        } else {
            owner = updateItem(owner, inParams, groups, monitor, file);
        }
        return owner;
    }

    /**
     * Creates a hosted feature service and returns it.
     */
    public FeatureService createFeatureService(String name, String description, String serviceDescription, String copyrightText, MapGeometry extent)
            throws Exception {
        // Sends one createService post whose "createParameters" value is a JSON object built
        // below, with outputType featureService. The service URL from the answer is then opened as
        // a FeatureService with the same credentials.
        String req = reqURL(/* itemId= */null, "createService");

        StringWriter stringWriter = new StringWriter();
        JsonGenerator writer = JsonHandler.getJsonFactory().createJsonGenerator(stringWriter);
        writer.writeStartObject();
        {
            writer.writeStringField("name", name);
            writer.writeStringField("serviceDescription", serviceDescription);
            writer.writeBooleanField("hasStaticData", false);
            // The new service returns at most 1000 records per query.
            writer.writeNumberField("maxRecordCount", 1000);
            writer.writeStringField("supportedQueryFormats", "JSON");
            writer.writeStringField("capabilities", "Create,Delete,Query,Update,Editing,Sync");
            writer.writeStringField("description", description);
            writer.writeStringField("copyrightText", copyrightText);

            // The spatial reference is written into the parameter object first, followed by the
            // extent as "initialExtent".
            extent.getSpatialReference().toJson(writer);
            JsonUtil.mapGeometryToJson(writer, extent, "initialExtent");
        }
        writer.writeBooleanField("allowGeometryUpdates", true);
        {
            writer.writeObjectFieldStart("xssPreventionInfo");
            writer.writeBooleanField("xssPreventionEnabled", true);
            writer.writeStringField("xssPreventionRule", "InputOnly");
            writer.writeStringField("xssInputRule", "rejectInvalid");
            writer.writeEndObject();
        }
        writer.writeEndObject();
        writer.close();

        // This map is not built by p, so f=json is not added to this request.
        Map<String, String> params = new HashMap<>();
        params.put("createParameters", stringWriter.toString());
        params.put("outputType", "featureService");
        JsonParser parce = JsonHandler.post(req, params, ServiceCredentials.getInstance(req, getCredentials()));

        // The service URL is rebuilt from protocol, host, port and path only, so any query or
        // fragment in the returned URL is dropped. No "serviceurl" in the answer throws.
        URI uri = null;
        while (true) {
            if (parce.nextToken() == JsonToken.END_OBJECT) {
                break;
            }
            String property = parce.getCurrentName();
            parce.nextToken();
            if (property.equals("serviceurl")) {
                URL newUrl = new URL(parce.getText());
                uri = new URI(newUrl.getProtocol(), null, newUrl.getHost(), newUrl.getPort(), newUrl.getPath(), null, null);
                continue;
            } else {
                parce.skipChildren();
            }
        }
        if (uri == null) {
            throw new EsriServiceException("Failed to create feature service");
        }
        return FeatureService.getFeatureService(uri.toString(), getCredentials());
    }

    /**
     * Asks the portal whether a service of the given type can still be created under the given name.
     */
    public boolean isServiceNameAvailable(String name, String type) throws Exception {
        // Asks portals/self/isServiceNameAvailable with name and type only, without f=json. The
        // answer is read field by field, other fields' contents are skipped, and false is returned
        // when "available" is missing.
        String req = findSharingUrl() + "/portals/self/isServiceNameAvailable";

        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("type", type);

        JsonParser parce = JsonHandler.request(req, params, ServiceCredentials.getInstance(req, getCredentials()));

        boolean available = false;
        while (true) {
            if (parce.nextToken() == JsonToken.END_OBJECT) {
                break;
            }
            String property = parce.getCurrentName();
            parce.nextToken();
            if (property.equals("available")) {
                available = parce.getBooleanValue();
            } else {
                parce.skipChildren();
            }
        }
        return available;
    }

    /**
     * Tries name, then name1, name2 and so on with no upper bound, until the server reports a name
     * free. Example: "roads" taken and "roads1" free returns "roads1".
     */
    public String findAvailableServiceName(String name, String type) throws Exception {
        String base = name;
        String ignored = name;
        int num = 1;
        while (!isServiceNameAvailable(ignored, type)) {
            ignored = base + num;
            num++;
        }
        return ignored;
    }

    /**
     * Turns the "groups" entry of inParams into a comma-split array and replaces each entry that
     * equals a group title of dashOrg with that group's id. Unmatched entries stay as given, so
     * ids pass through. Example: "Team A,abc" gives [id of Team A, "abc"]. Without "groups", an
     * empty array is returned and dashOrg is not used.
     */
    public static String[] getGroups(PortalUser dashOrg, Map<String, Object> inParams) {
        String[] groups = null;
        if (inParams.get("groups") != null) {
            groups = TextUtilities.split(TextUtilities.toString("", ",", "", inParams.get("groups"), 0), ',');
            List<PortalGroup> dashGroups = dashOrg.getGroups();
            for (int i = 0; i < groups.length; i++) {
                for (PortalGroup portalGroup : dashGroups) {
                    if (portalGroup.getTitle().equals(groups[i])) {
                        groups[i] = portalGroup.getGroupId();
                        break;
                    }
                }
            }
        } else {
            groups = new String[] {};
        }
        return groups;
    }

    public static boolean compareUrlIgnoreProtocol(String url1, String url2) {
        if (url1 == null || url2 == null) {
            return false;
        }
        int start1 = url1.indexOf("://");
        int start2 = url2.indexOf("://");
        return url1.length() - start1 == url2.length() - start2
                && url1.regionMatches(start1, url2, start2, url1.length() - start1);
    }

    /**
     * Builds <base>/sharing/rest/oauth2/authorize with client_id, redirect_uri, response_type and
     * hideCancel=true. For PORTAL the base is portalURL, so it must be the portal root without
     * /sharing. Values are appended as given, without URL encoding. The expiration value is added
     * only when it is positive.
     */
    public static String authorizationURL(Endpoint endPoint, String portalURL, ClientID clientID, String redirect_uri,
            ResponseType response_type, long expiration) {

        String token_uri;
        String prefix;
        switch (endPoint) {
        case AGO:
            prefix = "https://";
            token_uri = prefix + "www.arcgis.com";
            break;
        case PORTAL:
            token_uri = portalURL;
            break;
        case DEVEXT:
            prefix = "https://";
            token_uri = prefix + "devext.arcgis.com";
            break;
        case QAEXT:
            prefix = "https://";
            token_uri = prefix + "qaext.arcgis.com";
            break;
        default:
            token_uri = "https://";
            break;
        }

        String ssl_token_uri = token_uri + "/sharing/rest/oauth2/authorize";
        ssl_token_uri += "?client_id=" + clientID;
        ssl_token_uri += "&redirect_uri=" + redirect_uri;
        ssl_token_uri += "&response_type=" + response_type;
        ssl_token_uri += "&hideCancel=true";
        if (expiration > 0) {
            ssl_token_uri += "&expiration=" + expiration;
        }
        return ssl_token_uri;
    }

}
