package com.esri.core.raster;

import com.esri.core.analysis.Function;

import java.util.LinkedList;

/**
 * A raster source made of a list of functions; its id is the id of the last function.
 */
public class FunctionRasterSource extends RasterSource {
    private static final long serialVersionUID = 1L;

    /**
     * The list is stored and returned by reference, so changes made by callers affect getId and
     * dispose.
     */
    private LinkedList<Function> functions;
	
    /**
     * Returns the functions list.
     *
     * @return The functions list.
     */
	public LinkedList<Function> getFunctions() {
		return functions;
	}
	
    /**
     * Sets the functions list.
     *
     * @param functions The functions list. 
     */
	public void setFunctions(LinkedList<Function> functions) {
		this.functions = functions;
	}
	
	@Override
	public long getId() {
        // 0 means no source: the list is null or empty, or its last entry is null.
        if (functions == null || functions.isEmpty())
            return 0;
        
        Function f = functions.getLast();
        return (f==null) ? 0 : f.getId();
	}
	
	@Override
	public void dispose() {
        if (functions != null && !functions.isEmpty()) {
            // Null entries are skipped. The list is kept afterwards, so getId still reads the last
            // function.
            for (Function f : functions)
            	if (f != null)
            		f.dispose();
        }
	}
	
    @Override
    protected void finalize() throws Throwable {
		super.finalize();
		
        dispose();
    }
}
