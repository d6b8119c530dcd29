/*
 * Evaluates exists(), isdir() or length() on a path. The path comes from a quoted literal, or from
 * the named parameter's first matrix argument (its URL path or its string). The result is returned
 * as text so length() can serve as a number, and getResult reads it as a boolean.
 */
package programming.conditions;

import java.io.File;
import java.util.List;

import programming.Parser;

import translation.ParameterArgument;

public class FileCondition extends AbstractCondition
{

	public FileCondition(String leftOperand, String rightOperand, String operator)
	{
		super(leftOperand,rightOperand,operator);
	}
	
	/**
	 * Evaluates a supported Java.File method
	 *  
	 * @return	string result of the method
	 */
	public String evaluateMethod()
	{
		String ret = "";
		int lastDot = Parser.lastDotOutsideQuotes(leftOperand);
		String path = "";
		String function = "";
		
		// Text after the last unquoted dot is the function; a dot at position 0 does not count.
		if(lastDot > 0)
		{
			function = leftOperand.substring(lastDot+1);
		}
		
		if(leftOperand.startsWith("\""))
		{
			// remove quotes from the file path so we don't keep citing the string
			path = Parser.removeQuotes(leftOperand);
		}
		else
		{
			String id = executableNode.getName() + "." + leftOperand.substring(0,lastDot);
			List<ParameterArgument> paList = parameterArgumentMatrix.getArguments(id);
			// A parameter with no arguments in the matrix yields "false".
			if(paList == null)
			{
				System.err.println("FileCondition Parameter " + id + " doesn't exist or is invalid");
				return String.valueOf(false);
			}
			
			ParameterArgument pa = paList.get(0);
			if(pa.isURL())
			{
				path = pa.getURL().getPath();
			}
			else
			{
				path = pa.getString();
			}
			
		}
		
		File file = new File(path);
		command += "\""+path + "\"."+function;
		if(function.equals("exists()"))
		{
			ret = String.valueOf(file.exists());
		}
		else if(function.equals("isdir()"))
		{
			ret = String.valueOf(file.isDirectory());
		}
		else if(function.equals("length()"))
		{
			ret = String.valueOf(file.length());
		}
		
		// Negation goes through parseBoolean, so a length such as "1024" reads as false and
		// becomes "true".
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
