// Stand-in for Create's factory gauge behaviour: tickRequests() stands for its ordering and counts the calls that reach it.
package com.simibubi.create.content.logistics.factoryBoard;

import java.util.UUID;

public class FactoryPanelBehaviour {
    public UUID network;
    public int requests;

    public void tickRequests() {
        requests++;
    }
}
