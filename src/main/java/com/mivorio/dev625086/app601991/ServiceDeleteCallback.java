package com.mivorio.dev625086.app601991;

/**
 * mergeAndDelete passes this to FileDeleteTask, holding the service and the file's absolute path.
 */
final class ServiceDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String absolutePath;

    ServiceDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public void onDeleteComplete(boolean success) {
        // The result of deleting the merged cache file is ignored.
    }
}
