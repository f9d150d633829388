/*
 * Stores objects with Java serialization in files under the cache directory. Each public method
 * resolves a file name through getFile and delegates to a private File-based method. writeArray
 * streams the elements one after another through a single ObjectOutputStream with no count or
 * terminator, and readArray reads them back until the stream ends or a null is read. Reads check
 * the stored type with classType.cast, which throws ClassCastException when the file holds a
 * different type.
 */
package com.belrarex.zula.model.caches;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializableStorageUtils extends StorageUtils {

	public SerializableStorageUtils(Context context) {
		super(context);
	}
	
	/**
	 * Closing the ObjectOutputStream flushes its buffered data to the file. The finally block
	 * closes the file even when writeObject throws, and the second close after a normal close has
	 * no effect.
	 */
	private void write(File file, Serializable serializableObject) throws IOException {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            objectOutputStream.writeObject(serializableObject);
            objectOutputStream.close();
        } finally {
            bufferedOutputStream.close();
        }
	}

	/**
	 * Reads exactly one object, so the file must have been written by write, not writeArray, or
	 * only its first element comes back.
	 */
	private <T extends Serializable> T read(File file, Class<T> classType) throws IOException, ClassNotFoundException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
            T serializableObject = classType.cast(objectInputStream.readObject());
            objectInputStream.close();
            return serializableObject;
        } finally {
            bufferedInputStream.close();
        }
	}
	
	/**
	 * Every element goes into one stream, so the file can only be read back in order by readArray.
	 */
	private <T extends Serializable> void writeArray(File file, ArrayList<T> array) throws IOException {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
            for(T serializable : array) {
            	objectOutputStream.writeObject(serializable);
            }
            objectOutputStream.close();
        } finally {
            bufferedOutputStream.close();
        }
	}
	
	private <T extends Serializable> ArrayList<T> readArray(File file, Class<T> classType) throws IOException, ClassNotFoundException {
		ArrayList<T> array = new ArrayList<T>();
		BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream);
			// The loop ends either at end of stream (EOFException) or at the first null element.
			while(true) {
				T serializableObject;
				try {
					serializableObject = classType.cast(objectInputStream.readObject());
				} catch (EOFException e) {
					// writeArray stores no terminator, so the end of the stream ends the list
					break;
				}
				// Because a null element stops the read, a list written as [a, null, b] reads back
				// as [a].
				if(serializableObject==null) {
					break;
				}
				array.add(serializableObject);
			}
			objectInputStream.close();
		} finally {
			bufferedInputStream.close();
		}
		return array;
	}
	
	public void write(String filename, Serializable serializableObject) throws IOException {
		write(getFile(filename),serializableObject);
	}

	public <T extends Serializable> T read(String filename, Class<T> classType) throws IOException, ClassNotFoundException {
		return read(getFile(filename), classType);
	}
	
	public <T extends Serializable> void writeArray(String filename, ArrayList<T> array) throws IOException, ClassNotFoundException {
		writeArray(getFile(filename), array);
	}
	
	public <T extends Serializable> ArrayList<T> readArray(String filename, Class<T> classType) throws IOException, ClassNotFoundException {
		return readArray(getFile(filename), classType);
	}

}
