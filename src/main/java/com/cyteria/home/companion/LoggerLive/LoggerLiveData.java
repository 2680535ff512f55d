/*
 * Holds one process-wide observable list of log lines, which static helpers change in place before
 * calling setValue so LiveData observers are notified of each change.
 */
package com.cyteria.home.companion.LoggerLive;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class LoggerLiveData extends MutableLiveData<List<String>> {

    private static LoggerLiveData sInstance;

    private LogListener listener = new LogListener() {
        @Override
        public void onAddLine(String logLine) {
            List<String> currentValue = getValue();
            currentValue.add(logLine);
            setValue(currentValue);
        }
    };

    private LoggerLiveData(){

    }

    /**
     * Lazily creates the shared instance seeded with an empty list, so the helpers below start
     * from a non-null list.
     */
    public static LoggerLiveData get() {
        if (sInstance == null) {
            sInstance = new LoggerLiveData();
            sInstance.setValue(new ArrayList<String>());
        }
        return sInstance;
    }

    public static void addValue(String value) {
        List<String> currentValue = get().getValue();
        currentValue.add(value);
        get().setValue(currentValue);
    }

    /**
     * Joins sequence onto the last entry with a space and puts a blank entry before it; e.g. [a,
     * b] plus c gives [a, "", b c], while an empty list gives ["", c].
     */
    public static void appendToLastValueWithBlankLineBefore(String sequence) {
        List<String> currentValue = get().getValue();
        String lastEntry = sequence;
        if (currentValue.size()>0){
            int lastEntryID = currentValue.size()-1;
            lastEntry = currentValue.get(lastEntryID) + " " + sequence;
            currentValue.remove(lastEntryID);
        }
        currentValue.add("");
        currentValue.add(lastEntry);
        get().setValue(currentValue);
    }

    public static void resetValues() {
        List<String> currentValue = get().getValue();
        currentValue.clear();
        get().setValue(currentValue);
    }

    /**
     * Checks entries from offsetIndex to the end for a substring match; an offset at or past the
     * size returns false.
     */
    public static Boolean contains(String string, int offsetIndex){
        List<String> currentValue = get().getValue();
        for(int i=offsetIndex; i<currentValue.size(); i++ ){
            if(currentValue.get(i).contains(string)){
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActive() {

    }

    @Override
    protected void onInactive() {

    }
}
