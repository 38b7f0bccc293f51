// Stand-in: the framework parcelables that the host's contract names, for Debian's aidl (-p).
parcelable android.os.Bundle;
parcelable android.app.PendingIntent;
parcelable android.os.ParcelFileDescriptor;
