package com.esri.core.map;

import com.esri.core.internal.util.JsonHelper;

import java.io.StringWriter;

import org.codehaus.jackson.JsonGenerator;

/**
 * JoinTableDataSource represents a logical join operation in which the
 * attribute data of two tables or feature layers are associated based on a
 * shared attribute field. 
 * 
 * <p>If a JoinTableDataSource references 
 * two feature layers, then the result is also a feature layer. If a
 * JoinTableDataSource references one or two tables, then the result is also a
 * table.
 * 
 */
public class JoinTableDataSource extends DataSource {
	private LayerSource leftTableSource;
	private LayerSource rightTableSource;
	private String leftTableKey;
	private String rightTableKey;
	private JoinType joinType;
	
	/**
	 * getValue gives the string written as "joinType" in toJson.
	 */
	public static enum JoinType {
		LeftOuter("esriLeftOuterJoin"), 
		LeftInner("esriLeftInnerJoin");
		
		private String value;
		
		private JoinType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}

	public JoinTableDataSource() {
		super();
		// Fixes the type so that toJson writes it as "type".
		setType(DataSourceType.joinTable);
	}
	
	/**
	 * Get the left side table source
	 * 
	 * @return the left side table source
	 */
	public LayerSource getLeftTableSource() {
		return leftTableSource;
	}

	public void setLeftTableSource(LayerSource leftTableSource) {
		this.leftTableSource = leftTableSource;
	}

	public LayerSource getRightTableSource() {
		return rightTableSource;
	}

	public void setRightTableSource(LayerSource rightTableSource) {
		this.rightTableSource = rightTableSource;
	}

	public String getLeftTableKey() {
		return leftTableKey;
	}

	public void setLeftTableKey(String leftTableKey) {
		this.leftTableKey = leftTableKey;
	}

	public String getRightTableKey() {
		return rightTableKey;
	}

	public void setRightTableKey(String rightTableKey) {
		this.rightTableKey = rightTableKey;
	}
	
	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	@Override
	public String toJson() throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator json = JsonHelper.createGenerator(writer);
		
		json.writeStartObject();
		json.writeFieldName("type");
		json.writeString(getType().toString());
		json.writeFieldName("leftTableSource");
		// The nested source's JSON is inserted as-is, without escaping, so it must already be
		// valid JSON.
		json.writeRawValue(leftTableSource.toJson());
		json.writeFieldName("rightTableSource");
		json.writeRawValue(rightTableSource.toJson());
		json.writeStringField("leftTableKey", leftTableKey);
		json.writeStringField("rightTableKey", rightTableKey);
		json.writeStringField("joinType", joinType.getValue());
		json.writeEndObject();
		// Closing flushes buffered output into the writer. Reading the writer before this could
		// return incomplete JSON.
		json.close();
		
		return writer.toString();
	}

	@Override
	public String toString() {
		return "JoinTableDataSource [" + super.toString() + ",leftTableSource=" + leftTableSource + ", rightTableSource=" + rightTableSource
				+ ", leftTableKey=" + leftTableKey + ", rightTableKey=" + rightTableKey + ", joinType="
				+ joinType + "]";
	}
}
