// Stand-in for the host shell's contract (the real one can't be had): what the host asks of a module.
package com.quamevio.bastion.contract;

interface IBastionModule {
    Bundle describe();
    void onHostEvent(in Bundle event);
    Bundle createPanel(in Bundle request);
    Bundle resizePanel(in Bundle request);
    void releasePanel(in Bundle request);
    Bundle panelBack(in Bundle request);
    Bundle listShareableItems(in Bundle request);
    Bundle exportData(in ParcelFileDescriptor fd, in Bundle request);
    Bundle importData(in ParcelFileDescriptor fd, in Bundle request);
}
