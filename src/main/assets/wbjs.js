(function (initParams) {
    /* The page side of the bridge. Native joins these lines without newlines, so every
       statement ends with a semicolon and comments use this block form only. */
    if (window.WeiboJSBridge) {
        return;
    }
    var SCHEME = 'wbjsbridge://';
    var messageQueue = [];
    var callbacks = {};
    var eventHandlers = {};
    var uniqueId = 1;

    function transfer() {
        return window.WeiboJSBridgeDataTransfer;
    }

    function openUrl(url) {
        if (typeof document === 'undefined') {
            return;
        }
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = url;
        document.documentElement.appendChild(frame);
        setTimeout(function () {
            document.documentElement.removeChild(frame);
        }, 0);
    }

    function send(message, callback) {
        if (callback) {
            var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();
            callbacks[callbackId] = callback;
            message.__callback_id = callbackId;
        }
        messageQueue.push(message);
        if (transfer()) {
            bridge._messageQueue();
        } else {
            openUrl(SCHEME + 'bridge_invoke_message');
        }
    }

    var bridge = {
        initParams: initParams || {},

        invoke: function (action, params, callback) {
            send({ action: action, params: params, __msg_type: 'call' }, callback);
        },

        on: function (event, handler, callback) {
            eventHandlers[event] = handler;
            send({ action: event, __msg_type: 'register' }, callback);
        },

        off: function (event, callback) {
            delete eventHandlers[event];
            send({ action: event, __msg_type: 'unregister' }, callback);
        },

        _messageQueue: function () {
            if (messageQueue.length === 0) {
                return;
            }
            var messages = messageQueue;
            messageQueue = [];
            var data = { scene: 'SCENE_MESSAGEQUEUE', data: messages };
            if (transfer()) {
                transfer().transferData(JSON.stringify(data));
            } else {
                var encoded = btoa(unescape(encodeURIComponent(JSON.stringify(messages))));
                openUrl(SCHEME + 'bridge_transfer_data/SCENE_MESSAGEQUEUE&' + encoded);
            }
        },

        _handleMessage: function (message) {
            var msg = typeof message === 'string' ? JSON.parse(message) : message;
            if (msg.__msg_type === 'callback') {
                var callback = callbacks[msg.__callback_id];
                if (callback) {
                    delete callbacks[msg.__callback_id];
                    callback(msg.params, msg.failed, msg.status);
                }
            } else if (msg.__msg_type === 'event') {
                var handler = eventHandlers[msg.__event_name];
                if (handler) {
                    handler(msg.params);
                }
            }
        }
    };
    window.WeiboJSBridge = bridge;

    if (typeof document !== 'undefined' && document.createEvent) {
        var readyEvent = document.createEvent('Events');
        readyEvent.initEvent('WeiboJSBridgeReady', false, false);
        document.dispatchEvent(readyEvent);
    }
})
