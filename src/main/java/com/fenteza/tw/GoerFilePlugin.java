package com.fenteza.tw;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * File bridge, exposed to JS as the GoerFile Capacitor plugin. MainActivity registers it; it has no methods yet.
 */
@CapacitorPlugin(name = "GoerFile")
public class GoerFilePlugin extends Plugin {}
