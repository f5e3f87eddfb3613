/*
 * Holds outgoing command strings first in, first out: addCommand appends and then calls
 * writeNextCommand on the connection when one was given, and getCommand hands out the oldest
 * entry.
 */
package com.solnolix.sts300.mat.command;

import com.solnolix.sts300.mat.connection.BLEConnection;

import java.util.ArrayList;
import java.util.List;

public class CommandQueue {
    private BLEConnection bleConnection;
    List<String> data;

    public CommandQueue(BLEConnection bleConnection) {
        this.bleConnection = bleConnection;
        data = new ArrayList<>();
    }

    public void addCommand(String command){
        data.add(command);
        if(bleConnection != null){
            bleConnection.writeNextCommand();
        }
    }

    /**
     * Returns null once the queue is empty.
     */
    public String getCommand(){
        String command = null;
        if(data.size() > 0){
            command = data.get(0);
            data.remove(0);
        }
        return command;
    }
}
