/*
 * Parses one parameter marker of the form name:type:direction into a name, a type code and a
 * direction code, and maps the type code to a java.sql.Types constant for JDBC binding. The code
 * constants are indexes into TYPE_NAMES, DIRECTION_NAMES and SQLTYPES, so those arrays must stay
 * in the same order as the constants.
 */
package com.garvitor.sweb.dao;

public class SQLParameter {
	private String paramName;
	/**
	 * 1-based index of this parameter among the statement's ? placeholders, as given by the
	 * caller.
	 */
	private int position;
	private int paramType;
	/**
	 * Kept as written (trimmed), even when unrecognized and paramType has fallen back to string.
	 */
	private String typeName;
	private int paramDirection;

	public static final int PARAM_TYPE_STRING = 0;
	public static final int PARAM_TYPE_INT = 1;
	public static final int PARAM_TYPE_LONG = 2;
	public static final int PARAM_TYPE_DATE = 3;
	public static final int PARAM_TYPE_DECIMAL = 4;

	public static final int PARAM_DIRECTION_IN = 0;
	public static final int PARAM_DIRECTION_OUT = 1;
	public static final int PARAM_DIRECTION_INOUT = 2;

	private static final String[] TYPE_NAMES = { "string", "int", "long",
			"date", "decimal" };
	private static final String[] DIRECTION_NAMES = { "in", "out", "inout" };
	/**
	 * Indexed by type code; long maps to NUMERIC.
	 */
	private static final int[] SQLTYPES = { java.sql.Types.VARCHAR,
			java.sql.Types.INTEGER, java.sql.Types.NUMERIC, java.sql.Types.DATE,
			java.sql.Types.DECIMAL };

	/**
	 * 构造参数对象,name:paramType:paramDirection <br>
	 * paramType的可选值为：string,int,long,date,decimal,默认为string <br>
	 * paramDirection的可选值为:in,out,inout,默认为in
	 */
	public SQLParameter(String paramText, int position) {
		this.position = position;

		// Examples: "id" gives string and in; "id:int" gives int, and the direction keeps its
		// default 0, which is in; "id : LONG : out" gives long and out, since parts are trimmed
		// and matched case-insensitively.
		int pos = paramText.indexOf(':');
		if (pos < 0) {
			paramName = paramText.trim();
			paramType = PARAM_TYPE_STRING;
			typeName = TYPE_NAMES[PARAM_TYPE_STRING];
			paramDirection = PARAM_DIRECTION_IN;
		} else {
			paramName = paramText.substring(0, pos).trim();
			int pos2 = paramText.indexOf(':', pos + 1);
			if (pos2 < 0) {
				typeName = paramText.substring(pos + 1).trim();
				paramType = parseSQLType(typeName);
			} else {
				typeName = paramText.substring(pos + 1, pos2).trim();
				paramType = parseSQLType(typeName);
				paramDirection = parseDirection(paramText.substring(pos2 + 1)
						.trim());
			}

		}
	}

	/**
	 * Empty or unknown names fall back to string instead of failing.
	 */
	private int parseSQLType(String typeName) {
		if (typeName.length() == 0) {
			return PARAM_TYPE_STRING;
		}

		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (typeName.equalsIgnoreCase(TYPE_NAMES[i])) {
				return i;
			}
		}

		return PARAM_TYPE_STRING;
	}

	/**
	 * Empty or unknown directions fall back to in.
	 */
	private int parseDirection(String dir) {
		if (dir.length() == 0) {
			return PARAM_DIRECTION_IN;
		}

		for (int i = 0; i < DIRECTION_NAMES.length; i++) {
			if (dir.equalsIgnoreCase(DIRECTION_NAMES[i])) {
				return i;
			}
		}

		return PARAM_DIRECTION_IN;
	}

	public String getParamName() {
		return paramName;
	}

	public int getParamType() {
		return paramType;
	}

	public int getPosition() {
		return position;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getParamDirection() {
		return paramDirection;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("paramName=").append(paramName);
		sb.append(" positon=").append(position);
		sb.append(" direction=").append(paramDirection).append("(")
				.append(DIRECTION_NAMES[paramDirection]).append(")");
		sb.append(" paramType=").append(typeName).append("(").append(paramType)
				.append(")");
		return sb.toString();
	}

	/**
	 * paramType always comes from parseSQLType, so it is always a valid index here.
	 */
	public int getSQLType() {
		return SQLTYPES[paramType];
	}
}
