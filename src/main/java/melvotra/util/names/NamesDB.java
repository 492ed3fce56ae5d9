package melvotra.util.names;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.theUtil;

/**
 * This class keeps a database of NameGenerators by some search key (typically a Class).
 */
public class NamesDB implements Serializable, Cloneable {
	static final long serialVersionUID = 1;
	
	/**
	 * Shared by every NamesDB and never copied by clone. With an empty base and duplicates
	 * allowed, its generateName returns "01" on every call and registration does nothing.
	 */
	private static final NameGenerator s_defGen = new NameGenerator("", 2, true);
	
	private Map<Class, NameGenerator> d_nameGens;
	/**
	 * Holds resolved lookups, including fallbacks to s_defGen. It must be cleared whenever a type
	 * is registered.
	 */
	private Map<Class, NameGenerator> d_cache = new HashMap<>();
	
	protected interface INameGen<T> {
		List<String> generate(NameGenerator names, List<T> objects);
	}
	
	/**
	 * Objects are grouped by generator identity in first-seen order, and each group is named as
	 * one batch. gen must return at least one name per object in its list, in list order.
	 */
	protected <T> List<String> generateNames(Collection<T> objects, INameGen gen) {
		//First, we need to organize the objects by their implicit NameGenerator.
		Map<NameGenerator, List<T>> namedObjs = new LinkedIdentityHashMap<>();
		
		for(T o: objects) {
			NameGenerator names = getNames(o);
			
			List<T> objList = namedObjs.get(names);
			if(objList == null) {
				objList = new ArrayList<>();
				namedObjs.put(names, objList);
			}
			
			objList.add(o);
		}

		//We loop over the name generators and their name-groups, and generate names.
		Map<T, String> names = new IdentityHashMap<>();
		for(Map.Entry<NameGenerator, List<T>> entry: namedObjs.entrySet()) {
			//Generate the names as a batch.
			List<String> groupNames = gen.generate(entry.getKey(), entry.getValue());
			
			//Add the objects and its corresponding name to the map.
			for(int i = 0; i < entry.getValue().size(); ++i) {
				// Keyed by identity, so an object that appears twice in a group keeps the name
				// from its later position, and both positions get that name.
				names.put(entry.getValue().get(i), groupNames.get(i));
			}
		}

		//We return the names in the same order as the objects are, so we have to re-add them to the right positions (ie: replace Obj with String).
		List<String> namesList = new ArrayList<>(objects.size());
		for(Object o: objects) {
			namesList.add(names.get(o));
		}
		
		return namesList;
	}
	
	/**
	 * This creates a NamesDB with an empty database of name-generators.
	 */
	public NamesDB() {
		d_nameGens = new HashMap<>();
	}
	
	/**
	 * This returns a shallow copy of this NamesDB.
	 * The copy shares the name generator objects with the original.
	 * @return The shallow copy.
	 */
	@Override
	public NamesDB clone() {
		return clone(false);
	}
	
	/**
	 * This returns a copy of this NamesDB.
	 * @param copyGens If true, name generators in this NamesDB are copied.
	 * If false, this copy uses the same name generator objects as the original.
	 * In other words, changing the names on one of the shallow copies may affect the other,
	 * but changing the names on one of the deep copies _WILL NOT_.
	 * @return The copy.
	 */
	public NamesDB clone(boolean copyGens) {
		try {
			NamesDB newDB = (NamesDB)super.clone();
			// The cache is emptied rather than copied; it refills on lookup.
			newDB.d_nameGens = new HashMap<>();
			newDB.d_cache = new HashMap<>();
			for(Map.Entry<Class, NameGenerator> entry: d_nameGens.entrySet()) {
				// Without copyGens, both databases share and mutate the same generators.
				NameGenerator newGen = copyGens ? entry.getValue().clone() : entry.getValue();
				newDB.d_nameGens.put(entry.getKey(), newGen);
			}
			
			return newDB;
		} catch(CloneNotSupportedException e) {
			assert false;
			return null;
		}
	}
	
	/**
	 * This registers a NameGenerator.
	 * @param type This is both the name and search key for this NameGenerator.  It shall not be null.
	 * @param names The new NameGenerator.  It shall not be null.  If it was already passed in,
	 * it is not used anywhere else besides this NamesDB (modifying the NameGenerator will affect the objects using it with that name).
	 */
	public void registerType(Class type, NameGenerator names) {
		d_nameGens.put(type, names);
		// A new registration can change which generator a subtype resolves to, so stale cached
		// results must go.
		d_cache.clear();
	}
	
	/**
	 * This gets the NameGenerator for an object of the given type.
	 * If no name-generator matches, the shared default one is returned; it allows duplicate names.
	 * @param obj The object whose type to look up.  It shall not be null.
	 * @return The NameGenerator.  This will never be null.
	 */
	public NameGenerator getNames(Object obj) {
		return getNames(obj.getClass());
	}
	
	/**
	 * This gets the NameGenerator for a type.  Either the exact type, or a parent type will get resolved.
	 * If no name-generator matches, the shared default one is returned; it allows duplicate names.
	 * @param type The type to look up.  It shall not be null.
	 * @return The NameGenerator.  This will never be null.
	 */
	public NameGenerator getNames(Class type) {
		NameGenerator names = d_nameGens.get(type);
		// An exact registration is checked before the cache.
		if(names == null) names = d_cache.get(type);
		
		if(names == null) {
			names = theUtil.findObjectForClass(d_nameGens, type);
			
			// Types with no match share the default generator, and that result is cached too.
			if(names == null) {
				names = s_defGen;
			}
			
			//We cache the result, so the next lookup for this type is a direct match.
			d_cache.put(type, names);
		}
		
		return names;
	}
}
