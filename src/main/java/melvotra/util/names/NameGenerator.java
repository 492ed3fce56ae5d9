package melvotra.util.names;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.util.Filters;
import melvotra.util.Pair;

/**
 * This class generates names using a user-specified base name, and then a sequence of numbers.
 * It can also register names to make the generator aware of those names, and can generate names that won't clash with other names, too, for redundancy.
 * @see NameGenerator#NameGenerator(String)
 * @see NameGenerator#NameGenerator(String ,int ,boolean )
 * @see NameGenerator#registerName(String)
 * @see NameGenerator#generateValidName(String)
 *
 */
public class NameGenerator implements Serializable, Cloneable {
	static final long serialVersionUID = 1;
	
	/**
	 * This is the base name that was passed into the constructor, for reference.
	 * Can't be changed after construction.
	 */
	private final String d_originalBaseName;
	
	/**
	 * If this is true, names don't automatically get an index added to them, and clashes will be allowed.
	 */
	private final boolean d_allowDuplicates;
	
	/**
	 * This is the base name used to generate names.
	 * This is initially d_originalBaseName, but can be changed (using #setBaseName).
	 */
	private String d_baseName;
	
	/**
	 * This indicates the minimum width of the numeric index, adding zeroes to ensure the string is greater than this.
	 */
	private int d_minNumWidth;
	
	/**
	 * This format pads the numeric index with zeroes up to d_minNumWidth digits.
	 */
	private transient NumberFormat d_numFormat;
	
	/**
	 * This is the current index.
	 */
	private int d_index;
	
	/**
	 * This is the name that was returned by #generateName the last time it was called.
	 * It is cached until it is invalidated (set to null).
	 */
	private String d_currName;
	
	/**
	 * This is a list of all the names that have been registered.
	 * We keep a reference count, so that in case the name was taken multiple times, the user maintains control over its liberation.
	 */
	private transient Map<String, Integer> d_usedNames;
	
	/**
	 * This creates a NameGenerator with the passed-in base name that avoids clashes.
	 * @param baseName The base name to use as a template.
	 */
	public NameGenerator(String baseName) {
		// Defaults to two-digit zero padding with clashes avoided, so a base of "item" first
		// yields "item01".
		this(baseName, 2, false);
	}
	
	/**
	 * This creates a NameGenerator with the passed-in base name, and minimum number width.
	 * @param baseName The base name to use as a template.
	 * @param minNumWidth This indicates the minimum width of the number portion (this may more accurately be called, "pad the numbers up to this many digits with zeroes").
	 * @param allowDuplicates If this is true, names don't automatically get an index added to them, and clashes will always be allowed (ie: names aren't unique!).
	 */
	public NameGenerator(String baseName, int minNumWidth, boolean allowDuplicates) {
		d_allowDuplicates = allowDuplicates;

		d_originalBaseName = baseName;
		d_minNumWidth = minNumWidth;
		d_usedNames = new HashMap<>();
		d_baseName = baseName;
		// Indices start at 1. With width 2 the first candidate is base + "01".
		d_index = 1;
		d_currName = null;
		
		//Creates the number format for the pad in the number-name.
		initNumberFormat();
	}
	
	/**
	 * d_usedNames and d_numFormat are transient. After reading, no names are registered and the
	 * format is rebuilt from d_minNumWidth, while d_baseName, d_index and d_currName keep their
	 * saved values.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	stream.defaultReadObject();
    	d_usedNames = new HashMap<>();
    	initNumberFormat();
	}
	
	/**
	 * This inits the number format to have d_minNumWidth zeroes for the pad in the number-name.
	 */
	private void initNumberFormat() {
		//This creates a format which has minNumWidth '0's to ensure the numbers are at least that wide.
		StringBuilder format = new StringBuilder(3 + d_minNumWidth);
		// The pattern is "###" followed by d_minNumWidth zeroes, and it has no grouping separator.
		// Width 2 gives "###00", so 7 formats as "07" and 123 as "123".
		for(int i = 0; i < 3; ++i) {
			format.append('#');
		}
		
		for(int i = 0; i < d_minNumWidth; ++i) {
			format.append('0');
		}
		
		d_numFormat = new DecimalFormat(format.toString());
	}
	
	/**
	 * This creates a copy of this class.
	 * It's a deep copy, ie changes to the clone don't affect the original at all.
	 */
	@Override
	public NameGenerator clone() {
		try {
			// super.clone copies every field, so the clone shares d_numFormat with the original;
			// only the registration map is copied.
			NameGenerator ng = (NameGenerator)super.clone();
			ng.d_usedNames = new HashMap<>(d_usedNames);		//A shallow copy should be fine here, since the names are Strings.
			return ng;
		} catch(CloneNotSupportedException e) {
			// Unreachable, since this class implements Cloneable.
			assert false;
			return null;
		}
	}
	
	/**
	 * This clears all the names that have been registered, and resets back to the initial state.
	 */
	public void reset() {
		d_usedNames.clear();

		//Resets the base name.  This effectively resets the state.
		d_baseName = d_originalBaseName;
		d_index = 1;
		d_currName = null;		//We need an explicit reset here, because the base name and index haven't actually changed, but the names in use have.
	}
	
	/**
	 * Sets the base name to use to generate names.
	 * The name generator resets the index.  The currently generated name will become invalid.
	 * @param baseName The new base name.
	 */
	public void setBaseName(String baseName) {
		//If the base name is the same, there's no real point in resetting the index (in fact, it's counter-productive).
		if(baseName.equals(d_baseName)) {
			return;
		}
		
		//Sets the base name, and resets the index.
		d_baseName = baseName;
		d_index = 1;
		d_currName = null;
	}
	
	/**
	 * This gets the base name currently in use.
	 * @return The current base name.
	 */
	public String getBaseName() {
		return d_baseName;
	}
	
	public boolean getAllowsDuplicates() {
		return d_allowDuplicates;
	}
	
	/**
	 * This notifies the generator that a name has been taken.
	 * This name will not be returned from any functions calls in the future, unless it's explicitly freed using #unregisterName.
	 * Typically, the programmer will notify the generator about some names which they generated outside of the generator.
	 * @param name The name to register.
	 * @see NameGenerator#unregisterName(String)
	 */
	public void registerName(String name) {
		//We don't need to keep track of names if we allow duplicates.
		if(d_allowDuplicates || name == null) {
			return;
		}
		
		/*
		 * This forces generateName to cache the current name.
		 * Otherwise, if we registered the current name, calling generateName later would return a different name than before (a name which is presumably fresh),
		 * which might not be what the programmer expects.
		 */
		String n = generateName();
		
		/*
		 * Register the name in the map.
		 * The value is used to count the number of times the same name was registered.
		 */
		Integer count = d_usedNames.get(name);
		// A missing entry counts as zero registrations.
		if(count == null) {
			count = 0;
		}
		
		// Each registration must be matched by its own unregisterName call before the name is free
		// again.
		d_usedNames.put(name, count + 1);
		
		/*
		 * If the name was the next name we were going to generate,
		 * we'll invalidate the current name, which will cause the generator to generate a fresh name when generateName is next called.
		 */
		if(name.equals(n)) {
			// The scan restarts one past d_index and skips registered names. With index 1 and
			// "item01" cached, registering "item01" makes the next name "item02".
			d_currName = null;
			++d_index;
		}
	}
	
	/**
	 * This notifies the generator that these names has been taken.  Refer to #registerName(String) for how the generator tracks names.
	 * @param names The names to register.
	 * @see NameGenerator#registerName(String)
	 */
	public void registerNames(Collection<String> names) {
		// Null names in the collection are skipped by registerName.
		for(String name : names) {
			registerName(name);
		}
	}
	
	/**
	 * This notifies the generator that a name has been freed.
	 * @param name The name to unregister.
	 * @see NameGenerator#registerName(String)
	 */
	public void unregisterName(String name) {
		//We don't need to keep track of names if we allow duplicates.
		if(d_allowDuplicates || name == null) {
			return;
		}

		// Freeing a name never rewinds d_index or clears the cached name, so a freed name below
		// d_index is not generated again until reset or setBaseName.
		Integer count = d_usedNames.get(name);
		
		/*
		 * If there is (believed to be) one registration of the name left (or less),
		 * we should actually remove it from the collection.
		 */
		if(count == null || count <= 1) {
			// Unregistering a name that was never registered is a no-op. A count never drops below
			// 1 while its entry exists.
			d_usedNames.remove(name);
		}
		else {
			//Decrement the count by one, to reflect the fact that the name was freed.
			d_usedNames.put(name, count - 1);
		}
	}
	
	/**
	 * Unregisters before registering, so renaming a name to itself leaves its count unchanged. A
	 * null name on either side is ignored.
	 */
	public void updateRegisteredName(String oldName, String newName) {
		if(d_allowDuplicates) {
			return;
		}
		
		unregisterName(oldName);
		registerName(newName);
	}
	
	/**
	 * This checks whether a name is already used.  A name in use will not be returned from generateName().
	 * @param name The name to check.
	 * @return Whether the name is used.  Will be always be false if duplicates are allowed.
	 */
	public boolean isRegistered(String name) {
		if(d_allowDuplicates) {
			return false;
		}
		
		return d_usedNames.containsKey(name);
	}
	
	/**
	 * This gets the filter that would be used to filter names accepted by generateName.
	 * @return The filter in use.
	 */
	private Predicate<String> getFilter() {
		// A reject-all override combined with an accept-all filter reduces to "not registered".
		return getFilter(Filters.rejectAll(String.class), Filters.acceptAll(String.class));
	}
	
	/**
	 * This gets the filter that would be used to filter names accepted by this name generator.
	 * @param overrideFilter A filter which may accept particular names that are otherwise rejected.
	 * This is an override filter, and takes precedence over the other two filters.
	 * @param filter A filter which is combined with the registered-names filter; a name must pass both.
	 * @return The filter in use.
	 */
	private Predicate<String> getFilter(Predicate<String> overrideFilter, Predicate<String> filter) {
		//If duplicates are allowed, we can return all names.
		if(d_allowDuplicates) {
			return Filters.acceptAll();
		}
			
		// Evaluated as (not registered AND filter) OR override. The override can admit a
		// registered name, and filter can only narrow the set.
		return Filters.reject(d_usedNames.keySet()).and(filter).or(overrideFilter);
	}
	
	/**
	 * This generates a name that won't clash with anything except those names which have been explicitly registered.
	 * @return The generated name.
	 * @see NameGenerator#registerName(String)
	 * @see NameGenerator#unregisterName(String)
	 */
	public String generateName() {
		//If the name is cached, return it, without incrementing the index.
		if(d_currName == null) {
			// Generating never advances d_index, so repeated calls return the same name until it
			// is registered or the state is reset.
			d_currName = getNextName(d_baseName, d_numFormat, d_index, getFilter()).v1;
		}
		
		return d_currName;
	}
	
	/**
	 * This generates a sequence of sequential names that won't clash with anything except those names which have been explicitly registered.
	 * @param num The number of names to generate.
	 * @return The generated names.  This will never be null.
	 */
	public List<String> generateNames(int num) {
		return generateNames(num, Filters.rejectAll(String.class));
	}
	
	/**
	 * This generates a sequence of sequential names that won't clash with anything except those names which have been explicitly registered.
	 * @param num The number of names to generate.
	 * @param overrideFilter A filter which is combined with the registered-names filter.
	 * @return The generated names.  This will never be null.
	 */
	public List<String> generateNames(int num, Predicate<String> overrideFilter) {
		return generateNames(num, overrideFilter, Filters.acceptAll(String.class));
	}
	
	/**
	 * This generates a sequence of sequential names that won't clash with anything except those names which have been explicitly registered.
	 * @param num The number of names to generate.
	 * @param overrideFilter A filter which is combined with the registered-names filter.
	 * @param filter Typically this is an accept-all filter, however, the programmer may also pass in a filter which accepts certain names.
	 * This is not a name validation, so it should only be used in conjunction with name validation.
	 * @return The generated names.  This will never be null.
	 */
	public List<String> generateNames(int num, Predicate<String> overrideFilter, Predicate<String> filter) {
		List<String> names = new ArrayList<>(num);
		Predicate<String> nameFilter = getFilter(overrideFilter, filter);
		
		// Uses a local counter, so this neither advances d_index nor registers anything, and two
		// calls return the same list. num 0 gives an empty list, and a negative num makes the
		// ArrayList constructor throw.
		int i = d_index;
		for(int d = 0; d < num; ++d) {
			Pair<String, Integer> name = getNextName(d_baseName, d_numFormat, i, nameFilter);
			names.add(name.v1);
			i = name.v2.intValue();
		}
		
		return names;
	}
	
	/**
	 * This helper function returns the next name in the sequence, and the index after that name.
	 * @param baseName The base (beginning) of the name.
	 * @param numFormat The number format to use to format the index.  This determines the minimum width of the format.
	 * @param index The index in the sequence to start from.
	 * @param filter The filter for this function call.  This will reject unwanted values.
	 * @return Pair of the assembled name with the index it ended at (so you can continue iterating from there)
	 */
	private static Pair<String, Integer> getNextName(String baseName, NumberFormat numFormat, int index, Predicate<String> filter) {
		//If there happens to be some garbage in the sequence of names that we're generating, we'll just try something else until we hit a good name.
		while(true) {
			// index is incremented after use, so the returned index is one past the accepted name.
			// For base "item", width 2, index 1, with "item01" registered, this returns ("item02",
			// 3). It returns only once the filter accepts a candidate.
			String name = baseName + numFormat.format(index++);
			if(filter.test(name)) {
				return new Pair<>(name, index);
			}
		}
	}
	
	/**
	 * This generates a replacement name for the currName which will not clash.
	 * The base name of currName remains the same.
	 * @param currName The name we want to replace.
	 * @return The replacement name.
	 */
	public String generateValidName(String currName) {
		// The reject-all override leaves only the registered-names check and the accept-all
		// filter.
		return generateValidNames(1, currName, Filters.rejectAll(String.class)).get(0);
	}
	
	/**
	 * This generates a sequence of names which won't clash.
	 * @param num The number of names to generate.
	 * @param currName The name we want to replace.
	 * @param overrideFilter A filter which is combined with the registered-names filter when validating names.
	 * @return The generated names.
	 */
	public List<String> generateValidNames(int num, String currName, Predicate<String> overrideFilter) {
		return generateValidNames(num, currName, overrideFilter, Filters.acceptAll(String.class));
	}
	
	/**
	 * This generates a sequence of names which won't clash.
	 * @param num The number of names to generate.
	 * @param currName The name we want to replace.
	 * @param overrideFilter A filter which is combined with the registered-names filter when validating names.
	 * @param filter Typically this is an accept-all filter, however, if the programmer wants to accept certain names, he can pass in a custom filter.
	 * This is not a name validation, so it should only be used in conjunction with name validation.
	 * @return The generated names.
	 */
	public List<String> generateValidNames(int num, String currName, Predicate<String> overrideFilter, Predicate<String> filter) {
		// An empty currName falls back to the generator's own base name and index. A null currName
		// throws here.
		if(currName.isEmpty()) {
			return generateNames(num, overrideFilter, filter);
		}
		
		// Duplicates allowed: currName is returned num times unchanged.
		if(d_allowDuplicates) {
			List<String> names = new ArrayList<>(num);
			for(int i = 0; i < num; ++i) {
				names.add(currName);
			}
			
			return names;
		}
		else {
			//The combined filter used to validate names.
			Predicate<String> nameFilter = getFilter(overrideFilter, filter);
			
			//This will return the current name if it's not in use.  This saves some processing.
			if(num == 1 && nameFilter.test(currName)) {
				return Arrays.asList(currName);
			}
			
			//First, we need to get the base name of the passed-in name.
			String baseName = currName;

			// Strips trailing digits, so "item07" becomes "item" and "x12y3" becomes "x12y". An
			// all-digit name such as "123" finds no non-digit and stays whole.
			for(int c = baseName.length() - 1; c >= 0; --c) {
				if(!Character.isDigit(baseName.charAt(c))) {
					baseName = baseName.substring(0, c + 1);
					break;
				}
			}
			
			//If the name was equal to our current base name, the generator will assume the passed-in name is the base name, and generate an index.
			if(baseName.equals(d_baseName)) {
				// A matching base continues the generator's own sequence from d_index.
				return generateNames(num, overrideFilter, filter);
			}

			//Then some vars to keep track of the sequence.
			int i = 1;
			List<String> names = new ArrayList<>(num);
			
			for(int d = 0; d < num; ++d) {
				// Other bases restart at index 1 on every call with this generator's padding, so
				// "node5" with width 2 yields "node01" if that is free. Nothing produced here is
				// registered.
				Pair<String, Integer> name = getNextName(baseName, d_numFormat, i, nameFilter);
				i = name.v2.intValue();
				names.add(name.v1);
			}
			
			return names;
		}
	}
}
