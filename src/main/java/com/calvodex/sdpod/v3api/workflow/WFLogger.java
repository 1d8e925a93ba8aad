package com.calvodex.sdpod.v3api.workflow;

public class WFLogger {
}
