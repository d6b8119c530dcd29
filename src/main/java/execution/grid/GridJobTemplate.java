/*
 * Mutable holder for what is needed to submit or resubmit one grid job instance. Setters store
 * values as given, with no checks; unset references read null and the instance reads 0.
 * GridJobSubmit builds one per array task, so several templates can share the same submit info,
 * engine and node.
 */
package execution.grid;

import execution.event.ExecutionListener;
import execution.node.ExecutableNode;

import plgrid.GridJobSubmitInfo;

public class GridJobTemplate
{
	public void setInstance(int instance)
	{
		this.instance = instance;
	}
	
	public void setIteration(String iteration)
	{
		this.iteration = iteration;
	}
	
	public void setExecutionListener(ExecutionListener executionListener)
	{
		this.executionListener = executionListener;		
	}

	public void setExecutableNode(ExecutableNode executableNode)
	{
		this.executableNode = executableNode;		
	}

	public void setGridEngine(GridEngine gridEngine)
	{
		this.gridEngine = gridEngine;
	}
	
	public void setSubmitInfo(GridJobSubmitInfo gjsi)
	{
		this.gjsi = gjsi;
	}
	
	public int getInstance()
	{
		return instance;
	}
	
	public String getIteration()
	{
		return iteration;
	}
	
	public ExecutionListener getExecutionListener()
	{
		return executionListener;
	}
	
	public ExecutableNode getExecutableNode()
	{
		return executableNode;
	}
	
	public GridEngine getGridEngine()
	{
		return gridEngine;
	}
	
	public GridJobSubmitInfo getSubmitInfo()
	{
		return gjsi;
	}
	
	private int instance;
	private String iteration;
	private ExecutionListener executionListener;
	private ExecutableNode executableNode;
	private GridEngine gridEngine;
	private GridJobSubmitInfo gjsi;
}
