/*
 * Replaces an occurrence of a searched argument with a replacement argument. Both parts start at
 * defaults, and clone copies each one deeply, so edits to a clone don't reach the original.
 */
package data.transformation;

public class ReplaceTransformation extends Transformation {

	private TransformationOccurrence findOccurrence;
	private TransformationArgument replaceArgument;
	
	public ReplaceTransformation() {
		super(TYPE_REPLACE);
		this.findOccurrence = new TransformationOccurrence();
		this.replaceArgument = new TransformationArgument();
	}

	/**
	 * @return the findOccurrence
	 */
	public TransformationOccurrence getFindOccurrence() {
		return findOccurrence;
	}

	/**
	 * @param findOccurrence the findOccurrence to set
	 */
	public void setFindOccurrence(TransformationOccurrence findOccurrence) {
		this.findOccurrence = findOccurrence;
	}

	/**
	 * @return the replaceArgument
	 */
	public TransformationArgument getReplaceArgument() {
		return replaceArgument;
	}

	/**
	 * @param replaceArgument the replaceArgument to set
	 */
	public void setReplaceArgument(TransformationArgument replaceArgument) {
		this.replaceArgument = replaceArgument;
	}
	
	@Override
	public String getDescribedValue() {
		
		StringBuilder sb = new StringBuilder();
		// Occurrence phrase, then the replacement, e.g. defaults read first occurrence of "" with
		// "", and ALL searching custom a replaced by parameter p reads all occurrences of "a" with
		// the value of [p].
		sb.append(findOccurrence.getDescribedValue());
		sb.append(" with ");
		sb.append(replaceArgument.getDescribedValue());
		return sb.toString();
		
	}
	
	@Override
	public ReplaceTransformation clone() {
		ReplaceTransformation clone = new ReplaceTransformation();
		clone.setFindOccurrence(findOccurrence.clone());
		clone.setReplaceArgument(replaceArgument.clone());
		return clone;
	}
	
}
