/*
 * Inserts an argument at a location; both parts start with defaults, can be swapped through the
 * setters, and are copied separately by clone.
 */
package data.transformation;

public class InsertTransformation extends Transformation {

	private TransformationArgument argument;
	private TransformationLocation location;
	
	public InsertTransformation() {
		super(TYPE_INSERT);
		this.argument = new TransformationArgument();
		this.location = new TransformationLocation();
	}

	/**
	 * Gets the described value.
	 * 
	 * @return the described value
	 */
	@Override
	public String getDescribedValue() {
		
		// Joins argument and location text with one space, e.g. custom "-" at the default index
		// location reads "-" at index 0.
		return argument.getDescribedValue() + " " + location.getDescribedLocation();
		
	}

	public TransformationArgument getArgument() {
		return argument;
	}

	public void setArgument(TransformationArgument argument) {
		this.argument = argument;
	}

	public TransformationLocation getLocation() {
		return location;
	}

	public void setLocation(TransformationLocation location) {
		this.location = location;
	}

	@Override
	public InsertTransformation clone() {
		InsertTransformation clone = new InsertTransformation();
		clone.setArgument(argument.clone());
		clone.setLocation(location.clone());
		return clone;
	}
	
}
