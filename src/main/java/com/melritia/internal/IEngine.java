package com.melritia.internal;

interface IEngine {
    IMessage processCommand(IMessage messageToDeserialize);

    JvmContext getContext();
}
