package ru.elsatra.PMCore.Network.Rest.Models;

/** The HTTP library the web service uses. */
public enum Request_Lib {
    apache, okhttp
}
