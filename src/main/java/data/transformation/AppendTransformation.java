/*
 * Appends a single argument; the description is the argument's alone, e.g. custom value abc reads
 * "abc". clone copies the argument, so the copy can be edited without touching the original.
 */
package data.transformation;

public class AppendTransformation extends Transformation {

	private TransformationArgument argument;
	
	public AppendTransformation() {
		super(TYPE_APPEND);
		this.argument = new TransformationArgument();
	}
	
	/**
	 * Gets described value.
	 * 
	 */
	@Override
	public String getDescribedValue() {
		return argument.getDescribedValue();
	}

	public TransformationArgument getArgument() {
		return argument;
	}

	public void setArgument(TransformationArgument argument) {
		this.argument = argument;
	}
	
	@Override
	public AppendTransformation clone() {
		AppendTransformation clone = new AppendTransformation();
		clone.setArgument(argument.clone());
		return clone;
	}
	
}
