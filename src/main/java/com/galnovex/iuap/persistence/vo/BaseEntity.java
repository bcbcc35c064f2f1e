/*
 * Base class for database entities that lets callers read and write attributes by name, whether
 * they are real bean properties of the subclass or extra values kept in a map. getAttribute looks
 * in the extension map first and then in a cglib BeanMap built lazily over this object.
 * setAttribute writes a bean property when one exists and only otherwise uses the map. The class
 * also carries a status, the names of changed properties, and a meta definition name and namespace
 * whose getters refuse blank values.
 */
package com.galnovex.iuap.persistence.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galnovex.iuap.persistence.vo.annotation.MetaGetter;
import com.galnovex.iuap.persistence.vo.annotation.MetaSetter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.beans.BeanMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库实体基类
 *
 */
public class BaseEntity implements Serializable {
    private static final long serialVersionUID = -7809390157226007316L;
    private static final Logger logger = LoggerFactory.getLogger(BaseEntity.class);
    protected String metaDefinedName;
    protected String namespace;
    private Integer status = 0 ;
    /**
     * 该行更改过的属性名
     */
    private String[] changedPropertyNames;
    /**
     * Extension attributes not backed by bean properties; being transient, this field is null
     * after Java deserialization, which is why the methods below check it for null.
     */
    private transient Map<String,Object> beanMap = new HashMap<String,Object>();
    /**
     * 原始 beanMap;
     */
    private transient BeanMap originMap;

    public BaseEntity(){
        //do Nothing
    }

    public BaseEntity(Map<String,Object> extProperty){
    	if(extProperty != null && !extProperty.isEmpty())
    		beanMap.putAll(extProperty);
    }

    /**
     * 获得字段值，如果是字段不存在，则返回null
     * @param fieldName 字段名
     * @return 字段值
     */
    @MetaGetter
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final <T> T getAttribute(String fieldName) throws RuntimeException {
       //首先从扩展属性里查询
    	if(beanMap != null && beanMap.containsKey(fieldName)){
    		// A name held in both places resolves to the extension value here, although
    		// setAttribute writes the bean property for that name.
    		return (T) beanMap.get(fieldName);
    	}
    	originMap = createProxy();
    	//从原始的beanMap查询
    	if(originMap.containsKey(fieldName)){
    		return (T) originMap.get(fieldName);
    	}
    	// A missing name is logged and yields null, the same result as a stored null value.
    	logger.error("Property " + fieldName + " not Found!!");
		return null;
	}

    /**
     * 获取所有属性名
     * @return
     */
    @JsonIgnore
    public List<String> getAllAttributeNames(){
    	List<String> propertyList = new ArrayList<String>();
		// Names found both as bean properties and in the extension map appear twice in the list.
		propertyList.addAll(createProxy().keySet());
    	if(beanMap != null){
    		propertyList.addAll(beanMap.keySet());
    	}
		return propertyList;
	}

    /**
     * 获取代理属性
     * @return
     */
	private synchronized BeanMap createProxy() {
		// Created once and cached; synchronized so that concurrent first calls do not build
		// separate BeanMaps.
		originMap = (originMap == null ? BeanMap.create(this) : originMap);
		return originMap;
	}

    /**
     * 设置字段值
     * @param fieldName 字段名
     * @param value 字段值
     */
    @MetaSetter
    public final <T> void setAttribute(String fieldName,T value){
    	//先获取原始的
		originMap = createProxy();
		// For example, with a bean property named name, setAttribute("name", "x") calls that
		// property's setter through the BeanMap, while setAttribute("color", "red") goes into the
		// extension map.
		if(originMap.containsKey(fieldName)){
			originMap.put(fieldName, value);
			return;
		}
    	//往扩展属性里添加
		if (beanMap == null) {
			beanMap = new HashMap<String, Object>();
		}
		beanMap.put(fieldName, value);
    }

    /**
     * 移除扩展属性
     * @param propertyName
     * @return
     */
	public <T> T removeExtProperty(String propertyName) {
		if (beanMap == null) {
			return null;
		}
		return (T) beanMap.remove(propertyName);
	}
	
	/**
	 * 获取扩展属性的map
	 * @return
	 */
	@JsonIgnore
	public Map<String,Object> getBeanMap(){
		if(beanMap != null){
			// Returns a shallow copy, so changing the returned map does not change this entity's
			// extension attributes.
			return new HashMap<String,Object>(beanMap);
		}
		
		return null;
	}
    /**
     * 获取实体状态
     * @return
     */
    public Integer getStatus() {
		return status;
	}
    /**
     * 设置实体状态
     * @param status
     */
	public void setStatus(Integer status) {
		// A null status is stored as 0, matching the field's initial value.
		this.status = status == null?0:status.intValue();
	}

	/**
     * get changed property names;
     * @return
     */
    public String[] getChangedPropertyNames() {
		return changedPropertyNames;
	}

	/**
	 * set changed peroperty names;
	 * @param changedPropertyNames
	 */
	public void setChangedPropertyNames(String[] changedPropertyNames) {
		this.changedPropertyNames = changedPropertyNames;
	}

    public String getMetaDefinedName() {
    	if(StringUtils.isBlank(metaDefinedName))
    		throw new IllegalArgumentException("Meta Defined name must be set!");
        return metaDefinedName;
    }

    public void setMetaDefinedName(String metaDefinedName) {
		this.metaDefinedName = metaDefinedName;
	}

    public String getNamespace() {
    	if(StringUtils.isBlank(namespace))
    		throw new IllegalArgumentException("Meta Defined name must be set!");
        return namespace;
    }

    public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
