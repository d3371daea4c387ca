/*
 * Reads one chosen line from a UTF-8, tab-separated text file and emits its fields as a single
 * output row. The host passes the file name and line number to setParameterValue. Then prep takes
 * column names from the first line and values from the requested line, and sizes one STRING output
 * item per header. preExec resets the row count, next writes the stored values once and then
 * reports EOF, and postExec records the count, so prep must fill the shared fields before next
 * runs.
 */
package com.ralnoro.mdm.solutions.node.remediation;

import com.qualabex.architect.DataType;
import com.qualabex.architect.IStep;
import com.qualabex.architect.PlugStep;
import com.qualabex.architect.PrepState;
import com.qualabex.architect.StepException;
import com.qualabex.architect.StepOutputItem;
import com.qualabex.architect.StepOutputItems;
import com.qualabex.architect.StepReadState;
import com.qualabex.architect.StepStatus;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ReadRemediationData implements IStep {

    /**
     * Set by initialize and cleared by release; prep builds the output items through it and next
     * fetches them again.
     */
    protected PlugStep step;
    protected StepStatus status = new StepStatus();
    /**
     * Reset by preExec, raised once by next and reported by postExec, so it holds 0 or 1.
     */
    protected long rowsRead;
    
    private String fileName;
    /**
     * Kept as text and compared case-insensitively with the decimal line count, so "3" selects the
     * third line but "03" never matches.
     */
    private String lineNo;
    private int lineCounter;
    private String strLineCounter;
    private int columnCount;
    private String[] headerValue;
    private String[] dataValue;
    /**
     * Per-column sizes taken from the single selected row, not from the whole file.
     */
    private int[] maxCharLength;
    private int[] maxByteLength;

    @Override
    public void initialize(PlugStep aplugStep) throws StepException {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.initialize()"); 

        step = aplugStep;

    }

    @Override
    public PrepState prep(int depth) {
        Logger log = Logger.getLogger(this.getClass());
        log.log(Level.DEBUG, "ReadRemediationData.prep()"); 

        BufferedReader reader = null;
        try {

            step.clearInputNames();
            // At depth 1 the input names are cleared and the method returns before the file is
            // opened, leaving the reader null for the finally block.
            if (depth == 1) {
                // Only the input names are requested at this depth
                return PrepState.INPUTNAMES;

            }
            
            // A null or missing file name throws here; the catch below turns that into
            // PrepState.FAILED.
            reader = new BufferedReader (new InputStreamReader(new FileInputStream(fileName),"UTF-8"));
            lineCounter = 0;
            dataValue = null;
            boolean found = false;
            String currentLine;
            
            // The first line holds the tab-separated headers; read on until the requested line
            while(!found && ((currentLine = reader.readLine()) != null))
            {
                lineCounter++;
                strLineCounter=Integer.toString(lineCounter);
                if(lineCounter==1){
                    headerValue = currentLine.split("\t");
                    log.log(Level.DEBUG, "File headers:"); 
                    for (String h : headerValue)
                    {
                        log.log(Level.DEBUG, "\t"+h); 
                    }
                }
                if(strLineCounter.equalsIgnoreCase(lineNo)){
                    found = true;
                    // -1 in the split method keeps empty fields
                    dataValue = currentLine.split("\t",-1);
                    log.log(Level.DEBUG, "Record contents:"); 
                    for (String h : dataValue)
                    {
                        log.log(Level.DEBUG, "\t"+h); 
                    }
                } 
            }
           
           // If the requested line was never reached, dataValue stays null and the loop below
           // throws, so prep returns FAILED. A data line with fewer fields than the header also
           // fails, and extra fields beyond the header count are ignored.
           columnCount = headerValue.length;
           maxCharLength = new int[columnCount];
           maxByteLength = new int[columnCount];
           for (int i=0; i  < columnCount; i++){
                maxCharLength[i] = dataValue[i].length(); 
                // Byte length can exceed character length: "é" counts as 1 character but 2 UTF-8
                // bytes.
                maxByteLength[i] = dataValue[i].getBytes("UTF-8").length;
            } 
           
           // One output item per header column
           StepOutputItems items = step.buildOutputItems(columnCount);
  
           for (int i=0; i  < columnCount; i++){
              StepOutputItem item = items.getItem(i);
              item.setName(headerValue[i]);
              // TODO we have to deal with different types at some point
              // for now simply output all fields of type STRING
              item.setType(DataType.STRING);
              item.setMaxCharLength(maxCharLength[i]);
              item.setMaxByteLength(maxByteLength[i]);
              log.log(Level.DEBUG, "Setting output item:"+headerValue[i]+" charlength="+item.getMaxCharLength()+"byteLength="+item.getMaxByteLength());
           } 

           
        } catch (Throwable t) {
            log.error("prep failed", t);
            return PrepState.FAILED;
        }    
   
        finally {
            // Runs on every path, including the depth-1 return and failures, and closes the file
            // only when it was opened.
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                    // ignored on close
                }
            }
        }
        return PrepState.ALL_SUCCESS;
    }

    
    @Override
    public boolean preExec() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.preExec()"); 
        // Resetting here lets each new execution emit the row again from next.
        rowsRead = 0;
        return true;
    }

    @Override
    public long getNumRows() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.getNumRows()"); 
        return 1; // One row only
    }

    @Override
    public int getParameterCount() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.getParameterCount()"); 
        // Index 0 is the file name and index 1 the line number, matching getParameterName and
        // setParameterValue.
        return 2;
    }

    @Override
    public String getParameterName(int paramIndex)
            throws IndexOutOfBoundsException {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.getParameterName("+paramIndex+")"); 
        if (0 == paramIndex) {
            return "File Name";
        } else if (1 == paramIndex) {
            return "Line Number";
        } else {
            throw new IndexOutOfBoundsException("For idx " + paramIndex);
        }
    }
    
    @Override
    public void setParameterValue(int paramIndex, String value)
            throws IndexOutOfBoundsException {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.setParameterValue("+paramIndex+","+value+")"); 
        if (0 == paramIndex) {
            fileName = value;
        } else if (1 == paramIndex) {
            lineNo = value;
        } else {
            throw new IndexOutOfBoundsException("For idx " + paramIndex+", value "+value);
        }
    }


    @Override
    public StepStatus getStatus() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.getStatus()"); 
        // The reported progress is fixed at 0 percent with a constant message, whatever next has
        // done.
        status.setPercent(0);
        status.setStatus("Processing rows");
        return status;
    }

    //
    // Writes the single selected row to the output and, on the next call, signals
    // that no more data follows by returning StepReadState.EOF.
    //
    @Override
    public StepReadState next() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.next()");
        if (rowsRead > 0) return StepReadState.EOF;
        rowsRead++;
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "Writing output");
                
        // These are the items built in prep, whose order matches headerValue, so index i pairs a
        // header with its value.
        StepOutputItems items = step.getExistingOutputItems();
            
        for(int i=0;i<columnCount;i++){
            items.getItem(i).setValue(dataValue[i]);
            Logger.getLogger(this.getClass()).log(Level.DEBUG, "\t"+headerValue[i]+"="+(dataValue[i]==null ? "__null" : dataValue[i]));
            
        }
        // SUCCESS is returned on the first call and EOF on the next, so rowsRead ends at 1 for each execution.
        return StepReadState.SUCCESS;
    }

    @Override
    public void postExec() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.postExec()"); 
        // With one row written, the message reads "1 row(s) processed.".
        step.appendStats(rowsRead+" row(s) processed." , false);
    }

    @Override
    public void release() {
        Logger.getLogger(this.getClass()).log(Level.DEBUG, "ReadRemediationData.release()"); 
        // After this, next or postExec would need a new initialize before use.
        step = null;
    }

}
