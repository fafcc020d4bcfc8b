package ixdalin.littleblue.src;

public final class ArrayUtil {
	// Returns a copy of the source array with one extra element at the end
	public static final int[] growArray(int[] arr, int amount) {
		// The old values keep their indices, and the added slots start at zero.
		int[] newArr = new int[arr.length + 1];
		System.arraycopy(arr, 0, newArr, 0, arr.length);
		return newArr;
	}
}
