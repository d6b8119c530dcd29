/*
 * Keeps the text between two locations, each defaulting to index 0; clone copies both locations.
 */
package data.transformation;

public class SubstringTransformation extends Transformation {
	
	private TransformationLocation from;
	private TransformationLocation to;
	
	public SubstringTransformation() {
		super(TYPE_SUBSTRING);
		from = new TransformationLocation();
		to = new TransformationLocation();
	}

	public TransformationLocation getFrom() {
		return from;
	}

	public void setFrom(TransformationLocation from) {
		this.from = from;
	}

	public TransformationLocation getTo() {
		return to;
	}

	public void setTo(TransformationLocation to) {
		this.to = to;
	}
	
	@Override
	public String getDescribedValue() {
		
		StringBuilder sb = new StringBuilder();
		// Prefix plus both location phrases, e.g. index 2 to after the first occurrence of "x"
		// reads From at index 2 to after the first occurrence of "x".
		sb.append("From ");
		sb.append(from.getDescribedLocation());
		sb.append(" to ");
		sb.append(to.getDescribedLocation());
		return sb.toString();
		
	}
	
	@Override
	public SubstringTransformation clone() {
		SubstringTransformation clone = new SubstringTransformation();
		clone.setFrom(from.clone());
		clone.setTo(to.clone());
		return clone;
	}
	
}
