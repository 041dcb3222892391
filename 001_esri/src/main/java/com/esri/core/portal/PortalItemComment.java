/*
 * Builds one comment on a portal item from a JSON object and exposes it through read-only getters.
 * fromJson is the only code shown that sets the fields. equals and hashCode both use all four
 * fields, so two comments parsed from the same JSON are equal.
 */
package com.esri.core.portal;

import com.esri.core.internal.util.JsonUtil;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Provide an interface access the comment object returned by Portal.
 */
public class PortalItemComment {

	private String owner;
	private String commentId;
	private String comment;
	/**
	 * Stays 0 when the JSON object has no "created" key.
	 */
	private long created;

	/**
	 * Creates a new PortalItemComment instance.
 	 */
	PortalItemComment()
	{
	}

	/**
	 * Returns null if JsonUtil.isObjectStart rejects the parser's position. Otherwise it reads
	 * key/value pairs until the matching END_OBJECT, leaving the parser on that closing token.
	 */
	public static PortalItemComment fromJson(JsonParser parser) throws Exception {
		if (!JsonUtil.isObjectStart(parser)) {
			return null;
		}

		PortalItemComment comment = new PortalItemComment();

    	// Lets raw control characters such as newlines inside comment text parse instead of
    	// raising an error.
    	parser.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);

		while (parser.nextToken() != JsonToken.END_OBJECT)
		{
			String key = parser.getCurrentName();
			// Moves from the field name to its value, so each branch below reads the value token.
			parser.nextToken();
			if (key.equals("owner")) {
				comment.owner = parser.getText();	
			}
			else if (key.equals("id")) {
				comment.commentId = parser.getText();
			}
			else if (key.equals("comment")) {
				comment.comment = parser.getText();
			}
			else if (key.equals("created")) {
				comment.created = parser.getLongValue();
			}
			else {
				// Unknown keys are skipped. skipChildren jumps over a nested object or array as a
				// whole, so the loop's END_OBJECT check still sees this object's own closing
				// brace.
				parser.skipChildren();
			}
		}
		return comment;
	}

	/**
	 * @return owner
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * @return comment ID
	 */
	public String getCommentId() {
		return commentId;
	}

	/**
	 * @return comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @return date created in milliseconds
	 */
	public long getCreated() {
		return created;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((comment == null) ? 0 : comment.hashCode());
		result = prime * result
                + ((commentId == null) ? 0 : commentId.hashCode());
		// Folds the 64-bit timestamp into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (created ^ (created >>> 32));
		result = prime * result + ((owner == null) ? 0 : owner.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof PortalItemComment))  //Use instanceof to test if obj is of correct type,
			return false;
		PortalItemComment other = (PortalItemComment) obj;
		if (comment == null) {
			if (other.comment != null)
				return false;
		} else if (!comment.equals(other.comment))
			return false;
		if (commentId == null) {
			if (other.commentId != null)
				return false;
		} else if (!commentId.equals(other.commentId))
			return false;
		if (created != other.created)
			return false;
		if (owner == null) {
			if (other.owner != null)
				return false;
		} else if (!owner.equals(other.owner))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("PortalItemComment [owner=");
		builder.append(owner);
		builder.append(", commentId=");
		builder.append(commentId);
		builder.append(", comment=");
		builder.append(comment);
		builder.append(", created=");
		builder.append(created);
		builder.append("]");
		return builder.toString();
	}
}
