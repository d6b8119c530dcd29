/*
 * Base for string transformations, tagged by a type name; the base class itself stands only for
 * the unselected TYPE_NONE choice and describes itself as empty text.
 */
package data.transformation;

public class Transformation {
	
	public static final String TYPE_NONE = "[ Select One ]";
	public static final String TYPE_APPEND = "Append";
	public static final String TYPE_INSERT = "Insert";
	public static final String TYPE_REPLACE = "Replace";
	public static final String TYPE_SUBSTRING = "Substring";
	
	protected String type;
	
	public Transformation(String type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	public String getDescribedValue() {
		return "";
	}
	
	@Override
	public Transformation clone() {
		return new Transformation(type);
	}
	
	/**
	 * Maps a type name to a new subclass with default parts; null or any unrecognised name yields
	 * null, so callers must check the result. Matching is exact and case-sensitive.
	 */
	public static Transformation create(String type) {
		
		if (type == null) {
			return null;
		}
		if (type.equals(TYPE_NONE)) {
			return new Transformation(type);
		}
		if (type.equals(TYPE_APPEND)) {
			return new AppendTransformation();
		}
		if (type.equals(TYPE_INSERT)) {
			return new InsertTransformation();
		}
		if (type.equals(TYPE_REPLACE)) {
			return new ReplaceTransformation();
		}
		if (type.equals(TYPE_SUBSTRING)) {
			return new SubstringTransformation();
		}
		return null;
		
	}
	
	@Override
	public String toString() {
		return "Transformation [type=" + type + "]";
	}

}
