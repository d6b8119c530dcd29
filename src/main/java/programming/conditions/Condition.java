package programming.conditions;

import execution.node.ExecutableNode;

import java.util.List;

import programming.Parser;

import translation.matrix.ParameterArgumentMatrix;

/**
 * Interface to expose common functionality needed for all
 * implementations of a Condition object.
 */
public interface Condition
{

	/**
	 * Evaluates this condition alone; nested conditions are only combined by checkCondition.
	 */
	public abstract boolean getResult();

	/**
	 * Gets the actual string comparison that gets checked for true/false
	 * 
	 * @return
	 */
	public abstract String getCommand();

	public abstract void setVar1(String leftOperand);

	public abstract String getVar1();

	public abstract void setVar2(String rightOperand);

	public abstract String getVar2();

	public abstract void setOperator(String operator);

	public abstract String getOperator();

	public abstract void setIsNot(boolean isNot);

	public abstract boolean isNot();

	public abstract ExecutableNode getExecutableNode();

	public abstract Parser getParser();

	/**
	 * So we can share parameters from our executable node to our condition
	 * 
	 * @param executableNode
	 */
	public abstract void setExecutableNode(ExecutableNode executableNode);

	public abstract void setParser(Parser parser);

	/**
	 * If we have nested conditions, this will dictate how they're evaluated in
	 * relation to the current condition.
	 * 
	 * @return
	 */
	public abstract Integer getLogicalOperator();

	/**
	 * If we have nested conditions, this will dictate how they're evaluated in
	 * relation to the current condition.
	 * 
	 * @param logicalOperator
	 */
	public abstract void setLogicalOperator(Integer logicalOperator);

	/**
	 * AbstractCondition reads logical operator 1 as && and 2 as ||. The first nested condition's
	 * operator joins the nested group to this one.
	 */
	public abstract void addNestedCondition(Condition condition);

	/**
	 * Recursively runs through any nested conditions using logical operators to determine the result
	 * 
	 * @return
	 */
	public abstract boolean checkCondition();

	public abstract boolean hasNestedConditions();

	public abstract List<Condition> getNestedConditions();

	/**
	 * checkCondition overwrites each nested condition's matrix with its parent's before evaluating
	 * it.
	 */
	public abstract void setParameterArgumentMatrix(
			ParameterArgumentMatrix parameterArgumentMatrix);

	public abstract ParameterArgumentMatrix getParameterArgumentMatrix();

}
