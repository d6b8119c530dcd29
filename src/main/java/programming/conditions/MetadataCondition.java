/*
 * Evaluates metadata tests on a parameter's first matrix argument: hasMetadata(),
 * runXQuery("query") and belongsToGroup("group"). The static evaluateMethod serves
 * getElementValue("xpath") for BasicCondition. Query and path text passes through a module's
 * getInterpretedValue before use. belongsToGroup finds the named group's stored query among the
 * study modules of the whole module tree, then runs it the way runXQuery does.
 */
package programming.conditions;

import data.URL;
import data.file.MetadataFile;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.StudyGroup;

import java.util.LinkedList;
import java.util.List;

import net.sf.saxon.s9api.XdmValue;

import programming.Parser;

import translation.ParameterArgument;

/**
 * Evaluates Metadata based functions
 */
public class MetadataCondition extends AbstractCondition
{
	/**
	 * Interprets query text and is the starting point for finding the root module group.
	 */
	private Module module; // module this condition is attached to
	
	public MetadataCondition(String leftOperand, String rightOperand, String operator, Module module)
	{
		super(leftOperand, rightOperand, operator);
		this.module = module;
	}

	@Override
	public boolean getResult()
	{
		boolean ret = false;
		int lastDot = Parser.lastDotOutsideQuotes(leftOperand);
		String function = "";
		
		if (lastDot > 0)
		{
			function = leftOperand.substring(lastDot + 1);
		}
		

		ParameterArgument pa = null;
		String id = executableNode.getName() + "." + leftOperand.substring(0,lastDot);
		List<ParameterArgument> paList = parameterArgumentMatrix.getArguments(id);
		
		if (paList == null)
		{
			System.err.println("MetadataCondition Parameter " + id + " doesn't exist or is invalid");
			return false;
		}
		pa = paList.get(0);
		
		if (pa.isURL())
		{
			// The command text is built only when the argument is a URL.
			command += "\"" + pa.getURL().getPath() + "\"." + function;			
		}
		
		if (function.equals("hasMetadata()"))
		{
			ret = pa.getMetadataURL() != null;
		}
		else if (Parser.getFunctionName(function).equals(Parser.getFunctionName("runXQuery(\"\")")))
		{
			// The argument is the text between the first and last quote, so runXQuery("a = 1")
			// gives a = 1.
			String queryArg = function.substring(function.indexOf("\"") + 1, function.lastIndexOf("\""));
			ret = runXQuery(pa.getMetadataURL(), queryArg);
		}
		else if (Parser.getFunctionName(function).equals(Parser.getFunctionName("belongsToGroup(\"\")")))
		{
			String groupName = function.substring(function.indexOf("\"") + 1, function.lastIndexOf("\""));
			ret = belongsToGroup(pa.getMetadataURL(), groupName);
		}
				
		if (isNot)
		{
			ret = !ret;
			command = "!(" + command + ")";
		}

		
		return ret;
	}
			
	public static String evaluateMethod(String function, String paramName,
			URL metadataURL, Module module)
	{
		if ((Parser.getFunctionName(function)).equals(Parser.getFunctionName("getElementValue(\"\")")))
		{
			String xpath = function.substring(function.indexOf("\"") + 1, function.lastIndexOf("\""));
			
			xpath = module.getInterpretedValue(xpath);
			
			// Null is returned when there is no metadata URL or the interpreted path is empty,
			// which lets BasicCondition try its other functions.
			if (metadataURL != null && xpath.length() > 0)
			{
				MetadataFile metadata = new MetadataFile(metadataURL.getPath());
				return metadata.getElementValue(xpath);
			}
		}
		
		return null;
	}
	
	private boolean runXQuery(URL metadataURL, String queryArg)
	{
		if (metadataURL == null)
		{
			return false;
		}
		
		String query = module.getInterpretedValue(queryArg);
		
		MetadataFile metadata = new MetadataFile(metadataURL.getPath());
		
		// The query becomes a where clause, so the result is the string true only when it holds.
		// For example, a = 1 becomes where a = 1, followed by return "true" on the next line.
		String q = "where " + query + "\n" + "return \"true\"";

		try
		{
			XdmValue xv = metadata.runXQuery(q);
			if (xv != null && xv.size() > 0 && xv.toString().equals("true"))
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		catch (Exception ex) 
		{
			// Any error while running the query counts as false.
			return false;
		}
	}
	
	
	private boolean belongsToGroup(URL metadataURL, String groupName)
	{
		ModuleGroup rootmg = module.getParentModule();
		
		// walk up to the root module group
		while (rootmg.getParentModule() != null)
		{
			rootmg = rootmg.getParentModule();
		}
			
		// The first defined group with a matching name, in traversal order, decides; later groups
		// of the same name are not checked.
		for (DataModule sm : getStudyModules(rootmg))
		{
			for (StudyGroup definedGroup : sm.getStudyProperties().getStudyGroupList())
			{
				if (definedGroup.getName().equals(groupName))
				{
					String query = definedGroup.getQuery();
					
					return runXQuery(metadataURL, query);
				}
			}
		}
	
		return false;
	}
	
	private List<DataModule> getStudyModules(ModuleGroup root)
	{
		List<DataModule> studyModules = new LinkedList<DataModule>();
		for (Module m : root.getModules())
		{
			// Depth-first: qualifying data modules are collected in module order, and nested
			// groups are searched in place.
			if (m instanceof DataModule && 
					((DataModule) m).getStudyProperties() != null)
			{
				studyModules.add((DataModule) m);
			}		
			else if (m instanceof ModuleGroup)
			{
				studyModules.addAll(getStudyModules((ModuleGroup) m));
			}
		}
		
		return studyModules;
	}
}
