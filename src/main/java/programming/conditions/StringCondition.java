/*
 * Evaluates startsWith, endsWith, contains or length() on text taken from a quoted literal or from
 * the named parameter's first matrix argument, and returns the result as text. getResult reads it
 * as a boolean, and isNot flips it through parseBoolean.
 */
package programming.conditions;

import java.util.List;

import programming.Parser;

import translation.ParameterArgument;

public class StringCondition extends AbstractCondition
{

	public StringCondition(String leftOperand, String rightOperand, String operator)
	{
		super(leftOperand, rightOperand, operator);
	}

	/**
	 * Evaluates a supported String method
	 * 
	 * @return	string result of the method
	 */
	public String evaluateMethod()
	{
		// Stays "" when the function is not recognised, which getResult reads as false.
		String ret = "";
		int lastDot = Parser.lastDotOutsideQuotes(leftOperand);
		String str = "";
		String function = "";
			
		if(lastDot > 0)
		{
			function = leftOperand.substring(lastDot+1);
		}
		
		if(leftOperand.startsWith("\""))
		{
			// remove quotes from the literal so we don't keep citing the string
			str = Parser.removeQuotes(leftOperand);
		}
		else
		{
			String id = executableNode.getName() + "." + leftOperand.substring(0,lastDot);
			List<ParameterArgument> paList = parameterArgumentMatrix.getArguments(id);
			
			if(paList == null)
			{
				System.err.println("FileCondition Parameter " + id + " doesn't exist or is invalid");
				return String.valueOf(false);
			}
			
			ParameterArgument pa = paList.get(0);
			if(pa.isURL())
			{
				str = pa.getURL().getPath();
			}
			else
			{
				str = pa.getString();
			}	
		}
		
		command += "\"" + str + "\"."+function;
		
		// parse a string argument
		String argument = "";
		// Example: contains("ab") has quotes at 8 and 12, so substring(9, 12) gives ab.
		// contains("") makes both indexes 9 and leaves the argument empty, and no quote at all
		// makes fIndex 0.
		int fIndex = function.indexOf("\"") + 1;
		int lIndex = function.lastIndexOf("\"");
		if ((fIndex != 0) && (lIndex != -1) && (fIndex != lIndex))
		{
			argument = function.substring(fIndex,lIndex);
		}
		
		// Parser.getFunctionName is applied to both sides, so the argument text does not affect
		// which test runs. An empty argument makes all three tests true.
		if(Parser.getFunctionName(function).equals(Parser.getFunctionName("startsWith(\"\")")))
		{
			ret = String.valueOf(str.startsWith(argument));
		}
		else if(Parser.getFunctionName(function).equals(Parser.getFunctionName("endsWith(\"\")")))
		{
			ret = String.valueOf(str.endsWith(argument));
		}
		else if(Parser.getFunctionName(function).equals(Parser.getFunctionName("contains(\"\")")))
		{
			ret = String.valueOf(str.contains(argument));
		}
		else if(function.equals("length()"))
		{
			ret = String.valueOf(str.length());
		}
		
		if(isNot)
		{
			try
			{
				boolean b_ret = Boolean.parseBoolean(ret);
				b_ret = !b_ret;
				ret = String.valueOf(b_ret);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				return String.valueOf(false);
			}
			
			command = "!(" + command + ")";
		}
		
		return ret;
	}

	@Override
	public boolean getResult()
	{
		return Boolean.parseBoolean(evaluateMethod());
	}

}
