// Stand-in for the host shell's contract (the real one can't be had): events the host sends.
package com.quamevio.bastion.contract;

oneway interface IHostListener {
    void onHostEvent(in Bundle event);
}
