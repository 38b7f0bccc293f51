// Stand-in for the host shell's contract (the real one can't be had): what a module asks of the host.
package com.quamevio.bastion.contract;

import com.quamevio.bastion.contract.IHostCallback;
import com.quamevio.bastion.contract.IHostListener;

interface IBastionHost {
    void registerListener(IHostListener listener);
    void unregisterListener(IHostListener listener);
    void reportOnScreen(IBinder token, boolean onScreen);
    Bundle themeTokens();
    Bundle hostInfo();
    Bundle identity();
    Bundle requestAccess(IHostCallback callback);
    Bundle startFromPanel(in PendingIntent intent);
    Bundle panelBack();
    Bundle resolve(in Bundle refs);
    Bundle open(in Bundle ref);
    Bundle missingItemScreen(in Bundle ref, String title, boolean editable, IHostCallback callback);
    Bundle pickHostItem(String kind, IHostCallback callback);
    Bundle setLinks(String recordId, in Bundle refs);
    Bundle forgetLinks();
    Bundle share(String text, String summary, IHostCallback callback);
}
