/*
 * Reports device storage size in base-1024 gigabytes by reading block counts through StatFs. The
 * public getters pick total or available space. getStorageCapacity measures both the data
 * directory and, when it is mounted, external storage. Each single measurement multiplies a block
 * count by the block size before converting the bytes to gigabytes. Only the internal figure is
 * returned.
 */
package com.brarifen.fort.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageInfoUtil {

    /**
     * Threshold in the same base-1024 gigabyte unit as the capacities, so 0.01 is about 10.24 MiB.
     */
    public static final double TEN_MEGABYTES = 0.01d;

    public static Double getTotalStorageCapacity () {
        return getStorageCapacity(MemorySpaceType.TOTAL);
    }

    public static Double getAvailableStorageCapacity () {
        return getStorageCapacity(MemorySpaceType.AVAILABLE);
    }

    private static Double getStorageCapacity (MemorySpaceType memorySpaceType) {
        final double internalCapacity = getSingleStorageCapacity(StorageType.INTERNAL, memorySpaceType);
        final double externalCapacity = getSingleStorageCapacity(StorageType.EXTERNAL, memorySpaceType);

        // The difference is only checked; the internal capacity is returned either way.
        if (Math.abs(internalCapacity - externalCapacity) > TEN_MEGABYTES) {
        }
        return internalCapacity;
    }

    /**
     * True for both the mounted and the mounted read-only states, since space can be read in
     * either.
     */
    private static boolean isExternalStorageAvailable () {
        final String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);

    }

    private static double getSingleStorageCapacity (final StorageType storageType, final MemorySpaceType memorySpaceType) {
        final long storageBytes;
        final File directory = getStorageDirectoryPath(storageType);
        // Unmounted external storage yields no directory, so it counts as 0 gigabytes instead of
        // being passed to StatFs.
        if (directory == null) {
            return 0;
        }

        final StatFs stats = new StatFs(directory.getPath());
        final long blockSize = stats.getBlockSize();
        final long numberOfBlocks = getNumberOfBlocks(memorySpaceType, stats);

        // Multiplied as longs; for example 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // bytes, which converts to about 3.81 gigabytes.
        storageBytes = numberOfBlocks * blockSize;
        return bytesToBase1024GigaBytes(storageBytes);
    }

    private static File getStorageDirectoryPath (final StorageType storageType) {
        if (storageType == StorageType.INTERNAL) {
            return Environment.getDataDirectory();
        } else if (storageType == StorageType.EXTERNAL && isExternalStorageAvailable()) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    private static long getNumberOfBlocks (final MemorySpaceType memorySpaceType, final StatFs stats) {
        if (memorySpaceType == MemorySpaceType.TOTAL) {
            return stats.getBlockCount();
        } else if (memorySpaceType == MemorySpaceType.AVAILABLE) {
            return stats.getAvailableBlocks();
        }
        // Reached only for a null type, which then measures as 0.
        return 0L;
    }

    private static double bytesToBase1024GigaBytes (final long bytes) {
        return bytes / Math.pow(1024d, 3d);
    }

    private enum StorageType {
        INTERNAL,
        EXTERNAL,
    }

    private enum MemorySpaceType {
        TOTAL,
        AVAILABLE,
    }
}
