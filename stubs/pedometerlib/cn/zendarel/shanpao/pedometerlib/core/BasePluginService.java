// Stand-in for the host library's plug-in service base (cn.zendarel.shanpao.pedometerlib), which loads this SDK;
// no registry serves it. Here Android starts the plug-in's service itself, so `that` is the service.
package cn.zendarel.shanpao.pedometerlib.core;

import android.app.Service;

public abstract class BasePluginService extends Service {

    protected Service that = this;
}
