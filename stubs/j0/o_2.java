// Stands in for the shrunk billing library's billing service connection (a: lock, b: disconnected,
// c: the state listener). The stand-in client never binds one.
package j0;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class o_2 implements ServiceConnection {
    public final Object a = new Object();
    public boolean b;
    public c_2 c;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
