/*
 * Holds a name, a caption and a lazily created map of extra properties for a cube element, and
 * routes the reserved keys "name" and "caption" to the fields instead of the map. The caption
 * falls back to the name when it is null or empty, and the name falls back to the "key" property,
 * so toString resolves in that order.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

import kd.bos.algo.olap.OlapElement;

public abstract class CubeElementBase
	implements OlapElement,Serializable
{
	
	public static final long serialVersionUID=4576323458477547547L;	
	
	/**
	 * Stays null until the first setProperty with an ordinary key and a non-null value, and every
	 * reader here treats null as an empty map.
	 */
	private HashMap props;
	protected String name;
	protected String caption;

	public CubeElementBase()
	{
	}

	/**
	 * Example: with name unset and the property key=42, this returns "42"; with neither set it
	 * returns null.
	 */
	public String getName()
	{
		if(name!=null)return name;
		Object key=this.getProperty("key");
		if(key!=null)return key.toString();
		return null;
	}

	public String getCaption()
	{
		return caption==null || caption.equals("")?this.getName():caption;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setCaption(String caption)
	{
		this.caption = caption;

	}

	/**
	 * The names come back sorted in natural String order, and "name" and "caption" never appear
	 * because setProperty keeps them out of the map.
	 */
	public String[] getPropertyNames()
	{
		if(props==null)return new String[0];
		Set ns=props.keySet();
		String[] names=new String[ns.size()];
		ns.toArray(names);
		Arrays.sort(names,new Comparator(){
			@Override
			public int compare(Object o1, Object o2)
			{
				return((String)o1).compareTo((String)o2);
			}
		});
		return names;
	}

	public Object getProperty(String name)
	{
		if("name".equals(name))return getName();
		if("caption".equals(name))return getCaption();
		if(props==null)return null;
		return props.get(name);
	}
	
	/**
	 * Unlike getProperty, this does not treat the reserved keys specially, so
	 * containsProperty("name") is false.
	 */
	public boolean containsProperty(String name)
	{
		if(props==null)return false;
		return props.containsKey(name);
	}

	public Object getProperty(String name,Object defaultValue)
	{
		if("name".equals(name))return getName();
		if("caption".equals(name))return getCaption();
		if(props==null)return defaultValue;
		if(props.containsKey(name))
		{
			return props.get(name);
		}
		return defaultValue;
	}

	public void removeProperty(String name)
	{
		if(props!=null)
		{
			props.remove(name);
		}
	}

	/**
	 * A null value for an ordinary key removes that key instead of storing null. Reserved values
	 * are stored through toString, so setProperty("name", 7) gives the name "7".
	 */
	public void setProperty(String name,Object value)
	{
		if("name".equals(name))
		{
			this.setName(value==null?null:value.toString());
		}
		else if("caption".equals(name))
		{
			this.setCaption(value==null?null:value.toString());
		}
		else if(value==null)
		{
			removeProperty(name);
		}
		else
		{
			if(props==null)props=new HashMap(2);
			props.put(name,value);
		}		
	}
	
	@Override
	public String toString()
{
	return getCaption();
}

	public Object clone()
	{
		return this;
	}

	/**
	 * Both MDX renderings use getUniqueName, which the subclass supplies.
	 */
	public String toMdx()
	{
		return getUniqueName();
	}

	public void unparse(StringBuffer sb)
	{
		sb.append(getUniqueName());
	}
}
