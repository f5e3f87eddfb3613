/*
 * Enumerates mat conditions: normal, initializing, two numbered errors and unknown.
 */
package com.solnolix.sts300.mat.dataObject;

public enum MatStatus {
    MAT_NORMAL, MAT_INITIALIZING, MAT_ERROR_1, MAT_ERROR_8, MAT_UNKNOWN
}
