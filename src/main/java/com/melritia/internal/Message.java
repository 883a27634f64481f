package com.melritia.internal;

/**
 * This class represent message object. Class implements IResultMessage interface
 */
class Message implements IResultMessage {

    /**
     * Command id
     */
    private byte _messageTypeId;

    /**
     * Array of parameters to execute
     */
    private Object[] parameters;

    /**
     * Array of generic parameters
     */
    private Object[] genericParameters;

    /**
     * Array of BY_REFERENCE values
     */
    private Object[] byRefValues;

    /**
     * Cache Id of the message; -1 when not set
     */
    private int _cacheId = -1;

    /**
     * Constructor of Message class. It creates an empty message object
     */
    public Message() {
    }

    /**
     * Constructor of Message class. It creates message object using command id and parameters
     *
     * @param messageTypeId Id of command to execute given as byte
     * @param parameters    Parameters array to execute
     */
    public Message(byte messageTypeId, Object[] parameters) {
        this._messageTypeId = messageTypeId;
        this.parameters = parameters;
    }

    /**
     * Constructor of Message class. It creates message object using command id, parameters and generic parameters
     *
     * @param messageTypeId     Id of command to execute given as byte
     * @param parameters        Parameters array to execute
     * @param genericParameters Generic parameters array to execute
     */
    public Message(byte messageTypeId, Object[] parameters, Object[] genericParameters) {
        this._messageTypeId = messageTypeId;
        this.parameters = parameters;
        this.genericParameters = genericParameters;
    }

    /**
     * Returns command id for the message
     *
     * @return Command typeId
     */
    public byte getMessageType() {
        return this._messageTypeId;
    }

    /**
     * Returns array of parameters for the message
     *
     * @return Array of parameters objects
     */
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Return list of BYREF values
     *
     * @return Nullable array of objects
     */
    public Object[] getByRefValues() {
        return byRefValues;

    }


    /**
     * Returns array of generic parameters
     *
     * @return Array of generic parameters objects
     */
    public Object[] getGenericParameters() {
        return genericParameters;
    }

    /**
     * Sets value of command id for the message
     *
     * @param messageTypeId Id of command given as byte
     */
    public void setMessageType(byte messageTypeId) {
        this._messageTypeId = messageTypeId;
    }

    /**
     * Sets value of parameters list for the command
     *
     * @param parameters Array of parameters for the message
     */
    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public int getCacheId()  {
        return this._cacheId;
    }

    public void setCacheId(int cacheId)  {
        this._cacheId = cacheId;
    }

    public void setByRefValues(Object[] byRefValues)  {
        this.byRefValues = byRefValues;
    }
}
