/*
 * Holds the state every condition shares (operands, comparison operator, negation flag, logical
 * connective, nested conditions, and the node, parser and argument matrix that subclasses read)
 * and combines results. checkCondition first takes this condition's own getResult. It then
 * evaluates each nested condition recursively after handing it this condition's matrix, and folds
 * those results left to right by each one's logical operator. Finally it joins the folded group to
 * the own result by the first nested condition's operator, while the readable form of the test
 * builds up in command.
 */
package programming.conditions;

import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;

import programming.Parser;

import translation.matrix.ParameterArgumentMatrix;

/**
 * Basic implementation of a {@link Condition} object. There is at
 * least some common functionality between each implementation, which is
 * implemented here.
 */
public abstract class AbstractCondition
		implements Condition
{
	protected boolean isNot;
	/**
	 * Connective read by checkCondition, where 1 means && and 2 means ||. On a later nested
	 * condition it joins that result to the running group; on the first nested condition it joins
	 * the whole group to the parent's own result.
	 */
	protected Integer logicalOperator;
	
	protected String leftOperand;
	protected String rightOperand;
	protected String operator;
	/**
	 * Readable text of the evaluated test. getResult and checkCondition append to it instead of
	 * replacing it, so it grows with every evaluation of the same object.
	 */
	protected String command;
	       
	/**
	 * Argument values that subclasses look up by ids of the form node name + "." + parameter name;
	 * checkCondition copies it down to nested conditions.
	 */
	protected ParameterArgumentMatrix parameterArgumentMatrix;
	
	protected List<Condition> nestedConditions;
	protected ExecutableNode executableNode;
	protected Parser parser;
	
	/**
	 * The operand and operator setters are final, so calling them here cannot reach a subclass
	 * override before the subclass constructor has run.
	 */
	public AbstractCondition(String leftOperand, String rightOperand, String operator)
	{
		setVar1(leftOperand);
		setVar2(rightOperand);
		setOperator(operator);
		nestedConditions = new LinkedList<Condition>();
		command = "";
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getExecutableNode()
	 */
	@Override
	public ExecutableNode getExecutableNode()
	{
		return executableNode;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getParser()
	 */
	@Override
	public Parser getParser()
	{
		return parser;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setExecutableNode(execution.node.ExecutableNode)
	 */
	@Override
	public void setExecutableNode(ExecutableNode executableNode)
	{
		this.executableNode = executableNode;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setParser(programming.Parser)
	 */
	@Override
	public void setParser(Parser parser)
	{
		this.parser = parser;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getLogicalOperator()
	 */
	@Override
	public Integer getLogicalOperator()
	{
		return logicalOperator;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setLogicalOperator(java.lang.Integer)
	 */
	@Override
	public void setLogicalOperator(Integer logicalOperator)
	{
		this.logicalOperator = logicalOperator;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setVar1(java.lang.String)
	 */
	@Override
	public final void setVar1(String leftOperand)
	{
		this.leftOperand = leftOperand;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getVar1()
	 */
	@Override
	public String getVar1()
	{
		return leftOperand;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setVar2(java.lang.String)
	 */
	@Override
	public final void setVar2(String rightOperand)
	{
		this.rightOperand = rightOperand;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getVar2()
	 */
	@Override
	public String getVar2()
	{
		return rightOperand;
	}
	
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getCommand()
	 */
	@Override
	public String getCommand()
	{
		return command;
	}
	
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setOperator(java.lang.String)
	 */
	@Override
	public final void setOperator(String operator)
	{
		this.operator = operator;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getOperator()
	 */
	@Override
	public String getOperator()
	{
		return operator;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setIsNot(boolean)
	 */
	@Override
	public void setIsNot(boolean isNot)
	{
		this.isNot = isNot;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#isNot()
	 */
	@Override
	public boolean isNot()
	{
		return isNot;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#setParameterArgumentMatrix(translation.matrix.ParameterArgumentMatrix)
	 */
	@Override
	public void setParameterArgumentMatrix(ParameterArgumentMatrix parameterArgumentMatrix)
	{
		this.parameterArgumentMatrix = parameterArgumentMatrix;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getParameterArgumentMatrix()
	 */
	@Override
	public ParameterArgumentMatrix getParameterArgumentMatrix()
	{
		return parameterArgumentMatrix;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#hasNestedConditions()
	 */
	@Override
	public boolean hasNestedConditions()
	{
		return !nestedConditions.isEmpty();
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#addNestedCondition(programming.conditions.Condition)
	 */
	@Override
	public void addNestedCondition(Condition condition)
	{
		nestedConditions.add(condition);
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#getNestedConditions()
	 */
	@Override
	public List<Condition> getNestedConditions()
	{
		return nestedConditions;
	}
	
	/* (non-Javadoc)
	 * @see programming.conditions.Condition#checkCondition()
	 */
	@Override
	public boolean checkCondition()
	{
		Condition current = this;
		// The own result is computed before any nested one, and every nested condition is
		// evaluated; none is skipped by short-circuiting.
		boolean ret = current.getResult();
		
		if(current.hasNestedConditions())
		{
			boolean isFirst = true;
			boolean nest_result = false;
			
			StringBuilder nestCommand = new StringBuilder("");
			for(Condition nested : current.getNestedConditions())
			{
				// Nested conditions receive the parent's matrix at evaluation time, so they need
				// not be given one when built.
				nested.setParameterArgumentMatrix(current.getParameterArgumentMatrix());
				boolean test = nested.checkCondition();
				
				// Fold example: nested A, B (1) and C (2) with results true, false, true give
				// ((true && false) || true) = true. A's own operator plays no part in this fold.
				if(isFirst)
				{
					nest_result = test;
					isFirst = false;
				}
				else if(nested.getLogicalOperator() == null)
				{
					// A later condition with no operator replaces the running result rather than
					// combining with it, and adds no connective to the text.
					nest_result = test;
				}
				else if(nested.getLogicalOperator() == 1)
				{
					nest_result = nest_result && test;
					nestCommand.append(" && ");
				}
				else if(nested.getLogicalOperator() == 2)
				{
					nest_result = nest_result || test;
					nestCommand.append(" || ");
				}
				
				nestCommand.append(nested.getCommand());
			}
			
			// The first nested condition's operator decides the join. With own true and group
			// false, operator 1 gives false and operator 2 gives true; any other value keeps the
			// own result.
			int nest_operator = current.getNestedConditions().get(0).getLogicalOperator();
			if(nest_operator == 1)
			{
				ret = ret && nest_result;
				command += " && ";
			}
			else if(nest_operator == 2)
			{
				command += " || ";
				ret = ret || nest_result;
			}	
			
			command += "( " + nestCommand.toString() + " )";
		}
		
		return ret;
	}
}
