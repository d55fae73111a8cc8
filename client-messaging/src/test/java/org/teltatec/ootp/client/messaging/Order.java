/*
 * Test payload implementing ExsModel. Jackson serialises its public fields no and amount, and
 * getPrccod names the message type ORDER.
 */
package org.teltatec.ootp.client.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.teltatec.ootp.client.ExsModel;

/** A POJO payload that names its message type. */
public class Order implements ExsModel {
    public String no;
    public int amount;

    /**
     * The no-arg constructor lets Jackson build an Order from a JSON body.
     */
    public Order() {
    }

    public Order(String no, int amount) {
        this.no = no;
        this.amount = amount;
    }

    /**
     * Keeps the type out of the JSON, so the body holds only no and amount.
     */
    @JsonIgnore
    @Override
    public String getPrccod() {
        return "ORDER";
    }
}
