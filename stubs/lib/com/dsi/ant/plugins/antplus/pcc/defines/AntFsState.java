// Stand-in for the ANT+ plugin library (not served by any registry): the stages of an ANT-FS session.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum AntFsState
{
    LINK_REQUESTING_LINK,
    AUTHENTICATION,
    AUTHENTICATION_REQUESTING_PAIRING,
    TRANSPORT_IDLE,
    TRANSPORT_DOWNLOADING,
    UNRECOGNIZED
}
