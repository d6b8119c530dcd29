/*
 * Compares two operand expressions, numerically when both results parse as doubles, and otherwise
 * as text for == and !=. Each operand first passes through applyBasicMethods, which replaces each
 * unquoted name.function segment with the value from evaluateMethod. That value can come from
 * metadata, collection size, random numbers, instance index, or non-boolean File and String
 * functions run through FileCondition and StringCondition. After one pair of surrounding quotes is
 * removed, the parser resolves the text against the argument matrix, and the comparison is
 * appended to command.
 */
package programming.conditions;

import common.conditions.FileFunction;
import common.conditions.MetadataFunction;
import common.conditions.PPLFunction;
import common.conditions.StringFunction;

import data.parameter.Parameter;

import java.util.List;
import java.util.Random;

import programming.Parser;
import programming.Syntax;

import translation.CardinalityFinder;
import translation.ParameterArgument;

/**
 * Conditions for comparing non-FILE or non-String parameter values, such as Numeric, Boolean, etc.
 */
public class BasicCondition extends AbstractCondition
{
	public BasicCondition(String leftOperand, String rightOperand, String operator)
	{
		super(leftOperand,rightOperand,operator);
	}
	
	/**
	 * Returns one function's value on one parameter as text, or "" when no branch produces a
	 * value. Arguments come from the first entry the matrix holds for the parameter's id.
	 */
	public String evaluateMethod(String funcName, String paramName)
	{
		String id = executableNode.getName() + "." + paramName;
        Parameter param = executableNode.getParameterById(id);
        String result = "";
          
        // The function name is rebuilt with an empty string argument, so it can be looked up among
        // the metadata functions whatever argument was actually given.
        String f = Parser.getFunctionName(funcName) + "(\"\")";
        if (MetadataFunction.isSupportedNonBooleanFunction(f))
        {
        	List<ParameterArgument> parameterArguments = parameterArgumentMatrix.getArguments(id);
        	ParameterArgument pa = parameterArguments.get(0);
        	result = MetadataCondition.evaluateMethod(funcName, paramName,
        			pa.getMetadataURL(), executableNode.getModule());
        	
        	// A null value, such as when there is no metadata URL, falls through to the checks
        	// below instead of being returned.
        	if (result != null)
        	{  
        		return result;
        	}
        }
        
        if (funcName.equals("collectionSize()"))
        {
        	try 
        	{
        		result = String.valueOf(CardinalityFinder.getParameterMultiplicity(param, executableNode));
        	}
        	catch (Exception ex) 
        	{
        		ex.printStackTrace();
        	}
        	
        }
        else if (funcName.equals("randomNumber()"))
        {
        	List<ParameterArgument> parameterArguments = parameterArgumentMatrix.getArguments(id);
        	Integer bound = null;
        	try
        	{
        	      // The first argument's text is the upper bound if it parses as an int, so "10"
        	      // gives 0 to 9; otherwise any int may come back.
        	      String str = parameterArguments.get(0).getString();
        	      bound = Integer.parseInt(str);
        	}
        	catch(Exception ex){}
        	
        	Random random = new Random();
        	if(bound != null)
        	{
        	      result = String.valueOf(random.nextInt(bound));
        	}
        	else
        	{
        	      result = String.valueOf(random.nextInt());
        	}
            }
        else if (funcName.equals("instanceIndex()"))
        {
            List<ParameterArgument> parameterArguments = parameterArgumentMatrix.getArguments(id);
            result = String.valueOf(parameterArguments.get(0).getOrder());
        }
        else
        {
        	// Remaining names are matched by parameter type, and only against non-boolean File or
        	// String functions; no match, or another type, leaves "".
        	String paramType =  param.getParameterType();
        	if (paramType.equals("File") || paramType.equals("Directory"))
        	{
        		for (PPLFunction func : FileFunction.getSupportedFunctions())
        		{
        			if (func.getName().equals(funcName) && !func.isBoolean())
        			{
        				// The left operand is rebuilt as "param.func" so the delegate resolves the
        				// same parameter, using the node and matrix set on the next lines.
        				FileCondition fc = new FileCondition(paramName + "." + funcName, null, null);
        				fc.setExecutableNode(executableNode);
        				fc.setParameterArgumentMatrix(parameterArgumentMatrix);
        				result = fc.evaluateMethod();
        				break;
        			}
        		}
       		            	
        	}
        	else if (paramType.equals("String") || paramType.equals("Enumerated"))
        	{
        		for (PPLFunction func : StringFunction.getSupportedFunctions())
        		{
        			if (func.getName().equals(funcName) && !func.isBoolean())
        			{
        				StringCondition sc = new StringCondition(paramName + "." + funcName, null, null);
        				sc.setExecutableNode(executableNode);
        				sc.setParameterArgumentMatrix(parameterArgumentMatrix);
        				result = sc.evaluateMethod();
        				break;
        			}
        		}
        	}
        	
        }
        
        return result;
	}
	
	/**
	 * Rewrites an expression by splitting it at unquoted operation operators, and at a ( outside a
	 * function name. Each piece with a dot after a non-numeric name becomes
	 * evaluateMethod(function, name), other pieces are copied, and each delimiter is copied after
	 * its piece.
	 */
	public String applyBasicMethods(String expression)
	{
		String outputExpression = "";
		String paramName = "";
		String funcName = "";
		boolean isFunc = false;
		boolean isInQuotes = false;
		
		for(int i = 0; i < expression.length(); i++)
		{
			String ch = String.valueOf(expression.charAt(i));
			
			// we ignore operations within strings
			if(ch.equals("\""))
			{
				isInQuotes = !isInQuotes;
			}

			// if we have a operation operator, it means we are going to another function
			// so check the built up function and concatenate the result; a parenthesis that opens
			// a group before a name is copied the same way
			if(!isInQuotes && (Syntax.isOperationOperator(ch) || (!isFunc && ch.equals("("))))
			{
				if(funcName.trim().length() > 0)
				{
					outputExpression += evaluateMethod(funcName.trim(),paramName.trim());
				}
				else
				{
					outputExpression += paramName;
				}
				
				outputExpression += ch;
				paramName = "";
				funcName = "";
				isFunc = false;
			}
			// otherwise we keep concatenating to either PPL function or param 
			else if(!isInQuotes && ch.equals(".") && !paramName.trim().matches("\\d+"))
			{
				// An unquoted dot after a name starts the function name; after digits it is a
				// decimal point and is copied.
				isFunc = true;
			}
			else
			{
				// Quoted text, quote marks included, always lands in this branch, so operators and
				// dots inside quotes never split a piece or start a function. A dot after a
				// digits-only name also stays in the name, so 3.5 is kept.
				if(isFunc)
				{
					funcName += ch;
				}
				else
				{
					paramName += ch;
				}
			}
		}
		
		
		// for if we only have a function with no operators to the end of it
		if(funcName.trim().length() > 0)
		{
			outputExpression += evaluateMethod(funcName.trim(),paramName.trim());
		}
		else
		{
			outputExpression += paramName;
		}
		
		return outputExpression;
	}

	@Override
	public boolean getResult()
	{
		boolean ret = false;
		String leftSrc = applyBasicMethods(leftOperand);
		String rightSrc = applyBasicMethods(rightOperand);

		// One pair of enclosing quote marks is removed, so a quoted abc reaches the parser as abc.
		if(leftSrc.startsWith("\"") && leftSrc.endsWith("\""))
		{
			leftSrc = leftSrc.substring(1,leftSrc.length()-1);
		}
		
		if(rightSrc.startsWith("\"") && rightSrc.endsWith("\""))
		{
			rightSrc = rightSrc.substring(1,rightSrc.length()-1);
		}
		
		// get updated parameter values for comparison 
		String leftResult = parser.getExpressionResult(parameterArgumentMatrix,leftSrc);
		String rightResult = parser.getExpressionResult(parameterArgumentMatrix,rightSrc);
		
		command += leftResult + " "+ operator + " " + rightResult;
			
		// attempt number comparison first, otherwise do string comparison
		try
		{
			// Both results must parse as doubles to compare as numbers, and then "2" and "2.0" are
			// equal. Double.equals compares bit patterns, so 0.0 and -0.0 differ. An operator not
			// listed leaves false.
			Double left = Double.valueOf(leftResult);
			Double right = Double.valueOf(rightResult);
			if(operator.equals("=="))
			{
				ret = left.equals(right);
			}
			else if(operator.equals("!="))
			{
				ret = !left.equals(right);
			}
			else if(operator.equals(">"))
			{
				ret = left>right;
			}
			else if(operator.equals(">="))
			{
				ret = left>=right;
			}
			else if(operator.equals("<"))
			{
				ret = left < right;
			}
			else if(operator.equals("<="))
			{
				ret = left <= right;
			}
		}
		catch(Exception ex)
		{
			// Text comparison supports only == and !=. Any other operator logs and returns false
			// at once, before the isNot step, so negation does not apply there.
			if(operator.equals("=="))
			{
				ret = leftResult.equals(rightResult);
			}
			else if(operator.equals("!="))
			{
				ret = !leftResult.equals(rightResult);
			}
			else
			{
				System.err.println("Condition check failed: "+ executableNode.getSessionId() + " node: " + executableNode.getName());
				ex.printStackTrace();
				return false;
			}
		}
		
		if (isNot)
		{
			ret = !ret;
			command = "!(" + command + ")";
		}	
			
		return ret;
	}
}
