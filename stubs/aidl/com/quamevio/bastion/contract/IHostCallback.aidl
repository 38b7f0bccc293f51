// Stand-in for the host shell's contract (the real one can't be had): one answer to a request.
package com.quamevio.bastion.contract;

oneway interface IHostCallback {
    void onResult(in Bundle result);
}
