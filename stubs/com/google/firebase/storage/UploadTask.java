/*
 * Stand-in for Firebase Storage's UploadTask: the upload has finished by the time it is returned.
 */
package com.google.firebase.storage;

public class UploadTask {
}
