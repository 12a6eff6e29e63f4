package com.norverio.sms.multitenant.config;

import java.util.ArrayList;
import java.util.Collections;

public class RandomNumGenerator {
	ArrayList numbersList = new ArrayList();

	// Constructor that initializes the random numbers list
	public RandomNumGenerator(int start, int end) {
		for (int x = start; x <= end; x++)
			numbersList.add(Integer.valueOf(x));
		Collections.shuffle(numbersList); // Random shuffle list
	}

	// A call to return a new random number
	public int generateNewRandom(int index) {
		// Index must be within 0 to end-start; each index gives a distinct number, so indices
		// 0..n-1 yield a permutation without repeats.
		return (Integer) numbersList.get(index);
	}
}
