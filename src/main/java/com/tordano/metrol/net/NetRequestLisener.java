/*
 * Callback receiving either a result string or an error message.
 */
package com.tordano.metrol.net;

public interface NetRequestLisener
{
    void success(String result);

    void error(String errormsg);
}
