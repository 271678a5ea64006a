// Stand-in for the ANT+ plugin library (not served by any registry): flags that come with each device event.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag
{
}
