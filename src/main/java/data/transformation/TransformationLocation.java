package data.transformation;

/**
 * Describes where in the variable string a modification should be performed
 * 
 * Possible types: INDEX (absolute location), BEFORE and AFTER
 * Optional param: TransformationOccurrence object if the BEFORE or AFTER option are chosen
 */
public class  TransformationLocation {

	public static final String INDEX = "Index";
	public static final String BEFORE = "Before";
	public static final String AFTER = "After";
	
	/**
	 * The index is read only for INDEX locations and defaults to 0. The occurrence is read only
	 * for BEFORE and AFTER.
	 */
	private int index;
	private String type;
	private TransformationOccurrence occurrence;
	
	/**
	 * Instantiates a new transformation location.
	 */
	public TransformationLocation() {
		this.type = INDEX;
		this.occurrence = new TransformationOccurrence();
	}
	
	/**
	 * Instantiates a new transformation location.
	 * 
	 * @param type the type
	 * @param index the index
	 * @param occurrence the occurrence
	 */
	public TransformationLocation(String type, int index, TransformationOccurrence occurrence) {
		this.type = type;
		this.index = index;
		this.occurrence = occurrence;
	}
	
	/**
	 * Gets the occurrence.
	 * 
	 * @return the occurrence
	 */
	public TransformationOccurrence getOccurrence() {
		return occurrence;
	}
	
	/**
	 * Sets the occurrence.
	 * 
	 * @param occurrence the new occurrence
	 */
	public void setOccurrence(TransformationOccurrence occurrence) {
		this.occurrence = occurrence;
	}
	
	/**
	 * Gets the index.
	 * 
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Sets the index.
	 * 
	 * @param index the new index
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Sets the type.
	 * 
	 * @param type the new type
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Gets the described location.
	 * 
	 * @return the described location
	 */
	public String getDescribedLocation() {
		// An unrecognised type yields an empty string. Example: BEFORE with the first occurrence
		// of "x" gives "before the first occurrence of \"x\"".
		String ret = "";
		if (type.equals(INDEX)) {
			ret = "at index " + index;
		}
		else if (type.equals(BEFORE) || type.equals(AFTER)) {
			StringBuilder sb = new StringBuilder(type.toLowerCase());
			sb.append(" the ");
			sb.append(occurrence.getDescribedValue());
			ret = sb.toString();
		}
		return ret;
	}
	
	@Override
	public TransformationLocation clone() {
		// A null occurrence is not copied, so the clone keeps the fresh default occurrence from
		// the no-arg constructor instead of null.
		TransformationLocation clone = new TransformationLocation();
		clone.setType(type);
		clone.setIndex(index);
		if (occurrence != null) {
			clone.setOccurrence(occurrence.clone());
		}
		return clone;
	}
	
}
