// Stand-in for Lordalor's servers, for the tests: the REST API (https://api.example/ws_v13/), the Firebase realtime
// database (firebase-server 1.1.0) and Amazon S3 (s3rver 3.7.1 behind a glue proxy that decodes aws-chunked bodies).
//
// Start: `node stubs/server/server.js`. Everything listens on 127.0.0.1, on ports the OS picks unless
// LORDALOR_API_PORT / LORDALOR_FIREBASE_PORT / LORDALOR_S3_PORT give them; the Firebase secret is random unless
// LORDALOR_FIREBASE_SECRET gives it. When all listen, stdout gets exactly one line:
//   LORDALOR_STUBS {"api":"http://127.0.0.1:P1/ws_v13/","firebase":"http://localhost:P2","s3":"http://127.0.0.1:P3","firebaseSecret":"…"}
// (everything else goes to stderr). The process runs until killed or until its stdin ends, so a JVM that started it
// never leaves it behind.
//
// REST: POST /ws_v13/ with a JSON body whose "method" picks a handler in METHODS; answers are computed from an
// in-memory state loaded from seed.json, in the shapes that the app's models read.

'use strict';

// stdout carries only the ready line: send library chatter to stderr
console.log = console.error;
console.info = console.error;
console.warn = console.error;

const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const FirebaseServer = require('firebase-server');
const S3rver = require('s3rver');

const HOST = '127.0.0.1';
const API_PATH = '/ws_v13/';
const BUCKET = 'lordalor';
const FIREBASE_SECRET = process.env.LORDALOR_FIREBASE_SECRET || crypto.randomBytes(24).toString('hex');

// ---------------------------------------------------------------------------------------------------------------
// State

/** Formats a Date as the server time format: "yyyy-MM-dd HH:mm:ss" in UTC. */
function serverTime(date) {
    return (date || new Date()).toISOString().slice(0, 19).replace('T', ' ');
}

/** Plain text to the HTML the app keeps in a message's description. */
function textToHtml(text) {
    return text.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
        .replace(/"/g, '&quot;').replace(/'/g, '&#39;').replace(/\n/g, '<br/>');
}

function loadState(file) {
    const seed = JSON.parse(fs.readFileSync(file, 'utf8'));
    const state = {
        users: seed.users.map((u) => Object.assign({}, u)),
        teams: seed.teams.map((t) => Object.assign({}, t, { members: t.members.map((m) => Object.assign({}, m)) })),
        groups: seed.groups.map((g) => Object.assign({}, g, { members: g.members.map((m) => Object.assign({}, m)) })),
        contacts: seed.contacts.map((c) => Object.assign({}, c, { users: c.users.slice() })),
        messages: seed.messages.map((m) => ({
            id: m.id,
            tempId: 0,
            chatType: m.chatType,
            chatId: m.chatId,
            userId: m.userId,
            description: textToHtml(m.text),
            simpledescription: m.text,
            created: m.created,
            updated: m.created,
            is_file: 0,
            is_post: 0,
            flag: 1,
            size: 0,
            file_id: 0,
            mentionUserId: []
        })),
        sessions: {},       // tokenId -> { team, userId, deviceId }
        signups: [],        // { email, created }
        passwordResets: [], // { team, email, created }
        pushes: []          // GCM pushes the server sent: { team, userId, deviceId, data: { message } }
    };
    const maxId = (list) => list.reduce((max, item) => Math.max(max, item.id), 0);
    state.nextId = {
        user: maxId(state.users.map((u) => ({ id: u.userId }))) + 1,
        team: maxId(state.teams) + 1,
        group: maxId(state.groups) + 1,
        contact: maxId(state.contacts) + 1,
        message: maxId(state.messages) + 1
    };
    return state;
}

const state = loadState(path.join(__dirname, 'seed.json'));

// ---------------------------------------------------------------------------------------------------------------
// Lookups and JSON views

class Failure extends Error {}

function toId(value) {
    return value === undefined || value === null || value === '' ? NaN : Number(value);
}

function findTeam(name) {
    return state.teams.find((t) => t.name === name);
}

function findUser(userId) {
    return state.users.find((u) => u.userId === userId);
}

function findUserByEmail(email) {
    const wanted = String(email || '').trim().toLowerCase();
    return state.users.find((u) => u.email.toLowerCase() === wanted);
}

function findMember(team, userId) {
    return team.members.find((m) => m.userId === userId);
}

/** The contact chat between two members of a team, made on first need (every pair of members has one). */
function contactBetween(team, userA, userB) {
    let contact = state.contacts.find((c) => c.team === team.name && c.users.includes(userA) && c.users.includes(userB));
    if (!contact) {
        contact = { id: state.nextId.contact++, team: team.name, users: [userA, userB], created: serverTime() };
        state.contacts.push(contact);
    }
    return contact;
}

function chatMessages(chatType, chatId) {
    return state.messages.filter((m) => m.chatType === chatType && m.chatId === chatId);
}

function latestMessage(chatType, chatId) {
    return chatMessages(chatType, chatId).reduce((latest, m) => (!latest || m.id > latest.id ? m : latest), null);
}

/** A team member as the app's User model reads it, seen by viewerId (contact_id is their contact chat). */
function userJson(team, member, viewerId) {
    const user = findUser(member.userId);
    return {
        userId: user.userId,
        contact_id: member.userId === viewerId ? 0 : contactBetween(team, viewerId, member.userId).id,
        first_name: user.first_name,
        last_name: user.last_name,
        username: user.username,
        email: user.email,
        avatar: user.avatar,
        org_role: member.org_role,
        about: user.about,
        is_valid: member.is_valid
    };
}

/** A message as the app's Message model reads it. */
function messageJson(message) {
    const sender = findUser(message.userId);
    const json = {
        id: message.id,
        tempId: message.tempId,
        description: message.description,
        simpledescription: message.simpledescription,
        created: message.created,
        updated: message.updated,
        is_file: message.is_file,
        is_post: message.is_post,
        flag: message.flag,
        first_name: sender.first_name,
        last_name: sender.last_name,
        avatar: sender.avatar,
        userId: sender.userId,
        username: sender.username,
        size: message.size,
        file_id: message.file_id,
        mentionUserId: message.mentionUserId.slice()
    };
    if (message.chatType === 1) {
        json.project_title = state.groups.find((g) => g.id === message.chatId).title;
    }
    return json;
}

/** A group as the app's Chat model reads it (only Chat's own keys: the model does not ignore unknown ones). */
function groupChatJson(group, viewerId) {
    const json = {
        id: group.id,
        title: group.title,
        type: 1,
        description: group.description,
        user_id: group.user_id,
        role: group.members.find((m) => m.userId === viewerId).role,
        created: group.created,
        updated: group.updated
    };
    if (group.avatar) {
        json.avatar = group.avatar;
    }
    const latest = latestMessage(1, group.id);
    if (latest) {
        json.messages = messageJson(latest);
    }
    return json;
}

/** A contact chat as the app's Chat model reads it. */
function contactChatJson(contact, viewerId) {
    const latest = latestMessage(2, contact.id);
    const json = {
        id: contact.id,
        type: 2,
        userId: contact.users.find((u) => u !== viewerId),
        created: contact.created,
        updated: latest ? latest.updated : contact.created
    };
    if (latest) {
        json.messages = messageJson(latest);
    }
    return json;
}

/** Applies limit_from / limit_length (length 0 = everything from limit_from). */
function page(list, body) {
    const from = parseInt(body.limit_from, 10) || 0;
    const length = parseInt(body.limit_length, 10) || 0;
    return length > 0 ? list.slice(from, from + length) : list.slice(from);
}

function matchesSearch(search, ...fields) {
    const wanted = String(search || '').trim().toLowerCase();
    return wanted === '' || fields.some((f) => f && String(f).toLowerCase().includes(wanted));
}

/** A group of the caller's team that the caller is in (with the caller's membership), or a Failure. */
function callerGroup(me, body) {
    const group = state.groups.find((g) => g.id === toId(body.project_id) && g.team === me.team.name);
    const membership = group && group.members.find((m) => m.userId === me.user.userId);
    if (!membership) {
        throw new Failure('You are not a member of this group.');
    }
    return { group, membership };
}

/** The same, for what only the group's admins may do, and never in the team's General group. */
function adminGroup(me, body) {
    const found = callerGroup(me, body);
    if (found.membership.role !== 'admin') {
        throw new Failure('Only group admins can do this.');
    }
    if (found.group.title.toLowerCase() === 'general') {
        throw new Failure('The General group can not be changed this way.');
    }
    return found.group;
}

// ---------------------------------------------------------------------------------------------------------------
// Sessions and the Firebase token

function base64url(data) {
    return Buffer.from(data).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
}

/** The custom token firebase-client's authWithCustomToken sends: an HS256 JWT signed with the Firebase secret. */
function firebaseToken(userId) {
    const header = base64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
    const claims = base64url(JSON.stringify({ v: 0, iat: Math.floor(Date.now() / 1000), d: { uid: String(userId) } }));
    const signature = base64url(crypto.createHmac('sha256', FIREBASE_SECRET).update(header + '.' + claims).digest());
    return header + '.' + claims + '.' + signature;
}

/** The signed-in caller of an authenticated request: its session, team, team membership and user. */
function authenticate(body) {
    const session = state.sessions[body.tokenId];
    const userId = toId(body.userId);
    if (!session || session.userId !== userId || session.team !== body.team) {
        throw new Failure('Your session has expired. Please sign in again.');
    }
    const team = findTeam(session.team);
    const member = findMember(team, userId);
    if (!member || member.is_valid !== 1) {
        throw new Failure('You are no longer a member of this team.');
    }
    return { session, team, member, user: findUser(userId) };
}

/** project_files_list / contact_files_list: the chat's file messages, newest first. */
function chatFiles(body, chatType) {
    const me = authenticate(body);
    const userId = me.user.userId;
    const chatId = toId(chatType === 1 ? body.project_id : body.contact_id);
    const chat = chatType === 1
        ? state.groups.find((g) => g.id === chatId && g.team === me.team.name && g.members.some((m) => m.userId === userId))
        : state.contacts.find((c) => c.id === chatId && c.team === me.team.name && c.users.includes(userId));
    if (!chat) {
        throw new Failure('Chat not found.');
    }
    const files = chatMessages(chatType, chatId)
        .filter((m) => m.is_file === 1 && m.flag === 1)
        .sort((a, b) => b.id - a.id)
        .map(messageJson);
    return { Message: files.length + ' file(s)', media_list: page(files, body) };
}

// ---------------------------------------------------------------------------------------------------------------
// Chat messages

/** The group or contact chat a message request names, checked against the caller's membership. */
function chatOf(me, chatType, body) {
    if (chatType === 1) {
        const group = state.groups.find((g) => g.id === toId(body.project_id) && g.team === me.team.name);
        if (!group || !group.members.some((m) => m.userId === me.user.userId)) {
            throw new Failure('You are not a member of this group.');
        }
        return { type: 1, id: group.id, node: 'groups', userIds: group.members.map((m) => m.userId) };
    }
    const contact = state.contacts.find((c) => c.id === toId(body.contact_id) && c.team === me.team.name);
    if (!contact || !contact.users.includes(me.user.userId)) {
        throw new Failure('This chat does not exist.');
    }
    return { type: 2, id: contact.id, node: 'contacts', userIds: contact.users };
}

/** A page of a chat's messages, newest first, matching body.search; from a message_id when older ones are asked. */
function messagePage(chatType, body, older) {
    const me = authenticate(body);
    const chat = chatOf(me, chatType, body);
    let list = chatMessages(chat.type, chat.id)
        .filter((m) => matchesSearch(body.search, m.simpledescription))
        .sort((a, b) => b.id - a.id);
    if (older) {
        list = list.filter((m) => m.id < toId(body.message_id));
    }
    list = older ? list.slice(0, parseInt(body.limit_length, 10) || 25) : page(list, body);
    return { Message: list.length + ' message(s)', message_list: list.map(messageJson) };
}

/** The plain text of a message's HTML description. */
function htmlToText(html) {
    return String(html || '').replace(/<br\s*\/?>/g, '\n').replace(/<[^>]*>/g, '')
        .replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&#39;/g, "'")
        .replace(/&amp;/g, '&');
}

/** [{"id":12}] (as the app sends mentions) to [12]. */
function mentionIds(list) {
    return (Array.isArray(list) ? list : []).map((m) => Number(m && m.id !== undefined ? m.id : m));
}

/** The server time now, but at least a second after `since`, so that an edit always differs from the creation. */
function timeAfter(since) {
    const now = new Date();
    const after = new Date(Date.parse(since.replace(' ', 'T') + 'Z') + 1000);
    return serverTime(now > after ? now : after);
}

/** Where MediaListFragment listens for a chat's messages: <team>/groups|contacts/<id>/messages/<messageId>. */
function firebaseMessageRef(team, message) {
    return firebaseServer.baseRef.child(team).child(message.chatType === 1 ? 'groups' : 'contacts')
        .child(String(message.chatId)).child('messages').child(String(message.id));
}

function createMessage(chatType, body) {
    const me = authenticate(body);
    const chat = chatOf(me, chatType, body);
    const tempId = Number(body.temp_id) || 0;
    // the message queue may post the same message again: answer with the one already made
    let message = tempId ? state.messages.find((m) => m.userId === me.user.userId && m.tempId === tempId) : null;
    if (!message) {
        const created = serverTime();
        message = {
            id: state.nextId.message++,
            tempId,
            chatType: chat.type,
            chatId: chat.id,
            userId: me.user.userId,
            description: String(body.description || ''),
            simpledescription: Number(body.is_file) === 1 ? String(body.description || '') : htmlToText(body.description),
            created,
            updated: created,
            is_file: Number(body.is_file) === 1 ? 1 : 0,
            is_post: 0,
            flag: 1,
            size: Number(body.size) || 0,
            file_id: 0,
            mentionUserId: mentionIds(body.mentionUserId)
        };
        if (message.is_file) {
            message.file_id = message.id;
        }
        state.messages.push(message);
        firebaseMessageRef(me.team.name, message).set(Object.assign(messageJson(message), { timestamp: Date.now() }));
        // GCM tells the chat's other members, as MyGcmListenerService reads it
        const push = JSON.stringify(Object.assign(messageJson(message), chat.type === 1
            ? { method: 'new_group_message', project_id: chat.id } : { method: 'new_contact_message', contact_id: chat.id }));
        chat.userIds.filter((userId) => userId !== me.user.userId).forEach((userId) => state.pushes.push({
            team: me.team.name, userId, deviceId: findMember(me.team, userId).deviceId || null, data: { message: push }
        }));
    }
    return { Message: 'Message sent', message_id: message.id, file_id: message.file_id, date: message.created };
}

/** The caller's own messages of the chat with the given ids. */
function ownMessages(me, chat, ids) {
    const messages = ids.map((id) => state.messages.find((m) => m.id === id && m.chatType === chat.type && m.chatId === chat.id));
    if (messages.some((m) => !m || m.userId !== me.user.userId)) {
        throw new Failure('You can only change your own messages.');
    }
    return messages;
}

function editMessage(chatType, body) {
    const me = authenticate(body);
    const chat = chatOf(me, chatType, body);
    const message = ownMessages(me, chat, [toId(body.message_id)])[0];
    message.description = String(body.description || '');
    message.simpledescription = htmlToText(message.description);
    message.mentionUserId = mentionIds(body.mentionUserId);
    message.updated = timeAfter(message.created);
    firebaseMessageRef(me.team.name, message).update({
        description: message.description, simpledescription: message.simpledescription, updated: message.updated
    });
    return { Message: 'Message edited', message_id: String(message.id), updated: message.updated };
}

function deleteMessages(chatType, body) {
    const me = authenticate(body);
    const chat = chatOf(me, chatType, body);
    const messages = ownMessages(me, chat, mentionIds(body.message_id));
    let updated = null;
    messages.forEach((message) => {
        message.flag = 0;
        message.updated = updated = timeAfter(message.created);
        firebaseMessageRef(me.team.name, message).update({ flag: 0, updated: message.updated });
    });
    return { Message: 'Message(s) deleted', message_id: messages.length ? messages[0].id : 0, updated };
}

// ---------------------------------------------------------------------------------------------------------------
// REST methods: each takes the request body and returns the answer's fields (besides status); a Failure becomes
// {"status":"Failure","Message":...}

const METHODS = {

    organization_list(body) {
        const user = findUserByEmail(body.email);
        const organizations = !user ? [] : state.teams
            .filter((t) => t.members.some((m) => m.userId === user.userId && m.is_valid === 1))
            .map((t) => ({ id: t.id, name: t.name }));
        return { Message: organizations.length + ' team(s) found', organizations };
    },

    signup(body) {
        const email = String(body.email || '').trim();
        if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) {
            throw new Failure('Please enter a valid email address.');
        }
        state.signups.push({ email, created: serverTime() });
        return { Message: 'We have sent an email to ' + email + ' to create your team.' };
    },

    login(body) {
        const team = findTeam(body.team);
        if (!team) {
            throw new Failure('Team ' + body.team + ' does not exist.');
        }
        const user = findUserByEmail(body.email);
        const member = user && findMember(team, user.userId);
        if (!member) {
            throw new Failure('No account with this email in team ' + team.name + '.');
        }
        if (member.is_valid !== 1) {
            throw new Failure('Your account in team ' + team.name + ' is not active.');
        }
        if (body.password !== user.password) {
            throw new Failure('Invalid password.');
        }
        const tokenId = crypto.randomBytes(16).toString('hex');
        const deviceId = body.deviceId === undefined ? null : body.deviceId;
        state.sessions[tokenId] = { team: team.name, userId: user.userId, deviceId, deviceType: body.device_type };
        member.deviceId = deviceId;
        const json = userJson(team, member, user.userId);
        json.tokenId = tokenId;
        json.firebase_auth_token = firebaseToken(user.userId);
        return { Message: 'Login successful', user: json };
    },

    forgotpassword(body) {
        const team = findTeam(body.team);
        const user = findUserByEmail(body.email);
        if (!team || !user || !findMember(team, user.userId)) {
            throw new Failure('No account with this email in team ' + body.team + '.');
        }
        state.passwordResets.push({ team: team.name, email: user.email, created: serverTime() });
        return { Message: 'A link to reset your password has been sent to ' + user.email + '.' };
    },

    team_list(body) {
        const me = authenticate(body);
        const users = me.team.members
            .map((m) => userJson(me.team, m, me.user.userId))
            .filter((u) => matchesSearch(body.search, u.first_name + ' ' + u.last_name, u.username, u.email));
        return { Message: 'Team list', users: page(users, body) };
    },

    chat_list(body) {
        const me = authenticate(body);
        const userId = me.user.userId;
        const groups = state.groups
            .filter((g) => g.team === me.team.name && g.members.some((m) => m.userId === userId))
            .map((g) => groupChatJson(g, userId));
        const contacts = state.contacts
            .filter((c) => c.team === me.team.name && c.users.includes(userId) && latestMessage(2, c.id))
            .map((c) => contactChatJson(c, userId));
        const lastActive = (chat) => (chat.messages ? chat.messages.created : chat.created);
        const chats = groups.concat(contacts)
            .filter((chat) => {
                const other = chat.type === 2 ? findUser(chat.userId) : null;
                return matchesSearch(body.search, chat.title, other && other.first_name + ' ' + other.last_name,
                    other && other.username);
            })
            .sort((a, b) => (lastActive(a) < lastActive(b) ? 1 : lastActive(a) > lastActive(b) ? -1 : 0));
        return { Message: 'Chat list', chats: page(chats, body) };
    },

    broadcast_pushnotification(body) {
        const me = authenticate(body);
        const message = JSON.stringify({ method: 'broadcast', jsonData: body.jsonData });
        me.team.members
            .filter((m) => m.userId !== me.user.userId && m.is_valid === 1)
            .forEach((m) => state.pushes.push({
                team: me.team.name, userId: m.userId, deviceId: m.deviceId || null, data: { message }
            }));
        return { Message: 'Broadcast sent' };
    },

    contact_add_action(body) {
        const me = authenticate(body);
        if (me.member.org_role !== 'owner' && me.member.org_role !== 'admin') {
            throw new Failure('Only owners and admins can invite members.');
        }
        const email = String(body.email || '').trim();
        if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) {
            throw new Failure('Please enter a valid email address.');
        }
        let user = findUserByEmail(email);
        if (user && findMember(me.team, user.userId)) {
            throw new Failure(email + ' is already a member of ' + me.team.name + '.');
        }
        if (!user) {
            user = { userId: state.nextId.user++, email, password: null, username: email.split('@')[0],
                first_name: '', last_name: '', avatar: '', about: '' };
            state.users.push(user);
        }
        // invited: a member once they accept (is_valid 0 until then)
        me.team.members.push({ userId: user.userId, org_role: 'user', is_valid: 0 });
        return { Message: 'An invitation has been sent to ' + email + '.' };
    },

    project_create(body) {
        const me = authenticate(body);
        const title = String(body.title || '').trim();
        if (!title) {
            throw new Failure('Title can not be empty.');
        }
        const now = serverTime();
        const group = {
            id: state.nextId.group++, team: me.team.name, title, description: String(body.description || '').trim(),
            user_id: me.user.userId, created: now, updated: now, members: [{ userId: me.user.userId, role: 'admin' }]
        };
        state.groups.push(group);
        return { Message: 'Group created', id: group.id, created: group.created };
    },

    project_edit(body) {
        const group = callerGroup(authenticate(body), body).group;
        const title = String(body.title || '').trim();
        if (!title) {
            throw new Failure('Title can not be empty.');
        }
        group.title = title;
        group.description = String(body.description || '').trim();
        group.updated = serverTime();
        return { Message: 'Group updated' };
    },

    project_detail(body) {
        const me = authenticate(body);
        return { Message: 'Group detail', detail: groupChatJson(callerGroup(me, body).group, me.user.userId) };
    },

    verify_new_member(body) {
        const me = authenticate(body);
        const member = findMember(me.team, toId(body.contactUserId));
        if (!member || member.is_valid !== 1) {
            throw new Failure('This user is not a member of ' + me.team.name + '.');
        }
        return { Message: 'Member verified', users: userJson(me.team, member, me.user.userId) };
    },

    project_message_list(body) {
        return messagePage(1, body, false);
    },

    contact_message(body) {
        return messagePage(2, body, false);
    },

    project_message_list_from(body) {
        return messagePage(1, body, true);
    },

    contact_message_from(body) {
        return messagePage(2, body, true);
    },

    message_create(body) {
        return createMessage(1, body);
    },

    contact_message_create(body) {
        return createMessage(2, body);
    },

    message_edit(body) {
        return editMessage(1, body);
    },

    contact_message_edit(body) {
        return editMessage(2, body);
    },

    delete_multi_message(body) {
        return deleteMessages(1, body);
    },

    contact_multi_message_delete(body) {
        return deleteMessages(2, body);
    },

    project_member_list(body) {
        const me = authenticate(body);
        const members = callerGroup(me, body).group.members.map((m) => Object.assign(
            userJson(me.team, findMember(me.team, m.userId), me.user.userId), { role: m.role }));
        return { Message: members.length + ' member(s)', member_list: members };
    },

    invite_member(body) {
        const me = authenticate(body);
        const group = callerGroup(me, body).group;
        const ids = String(body.members || '').split(',').map((id) => toId(id.trim()));
        ids.forEach((id) => {
            const member = findMember(me.team, id);
            if (!member || member.is_valid !== 1) {
                throw new Failure('User ' + id + ' is not a member of team ' + me.team.name + '.');
            }
        });
        ids.filter((id) => !group.members.some((m) => m.userId === id))
            .forEach((id) => group.members.push({ userId: id, role: 'user' }));
        return { Message: 'Members added' };
    },

    delete_member(body) {
        const me = authenticate(body);
        const group = adminGroup(me, body);
        const member = group.members.find((m) => m.userId === toId(body.member_id));
        if (!member || member.role === 'admin' || member.userId === me.user.userId) {
            throw new Failure('This member can not be removed.');
        }
        group.members = group.members.filter((m) => m !== member);
        return { Message: 'Member removed' };
    },

    delete_project(body) {
        const me = authenticate(body);
        const group = adminGroup(me, body);
        state.groups = state.groups.filter((g) => g !== group);
        state.messages = state.messages.filter((m) => m.chatType !== 1 || m.chatId !== group.id);
        // every member's devices learn it from their system messages (action 5: group deleted)
        group.members.forEach((m) => firebaseServer.baseRef.child(group.team).child('users').child(String(m.userId))
            .child('systemMessage').push({ action: 5, project_id: group.id, project_title: group.title, timestamp: Date.now() }));
        return { Message: 'Group deleted' };
    },

    user_details(body) {
        const me = authenticate(body);
        const member = findMember(me.team, toId(body.contactUserId));
        if (!member) {
            throw new Failure('This user is not a member of team ' + me.team.name + '.');
        }
        const user = userJson(me.team, member, me.user.userId);
        return { Message: 'User details', contact_id: user.contact_id, user };
    },

    project_files_list(body) {
        return chatFiles(body, 1);
    },

    contact_files_list(body) {
        return chatFiles(body, 2);
    },

    user_profile_edit(body) {
        const me = authenticate(body);
        ['first_name', 'last_name', 'about', 'avatar'].forEach((key) => {
            if (body[key] !== undefined) {
                me.user[key] = String(body[key]);
            }
        });
        return { Message: 'Profile updated' };
    },

    change_password(body) {
        const me = authenticate(body);
        if (body.actual_password !== me.user.password) {
            throw new Failure('Your current password is incorrect.');
        }
        if (String(body.password || '').length < 6) {
            throw new Failure('The new password must have at least 6 characters.');
        }
        if (body.password !== body.rpassword) {
            throw new Failure('The new passwords do not match.');
        }
        me.user.password = body.password;
        return { Message: 'Your password has been changed.' };
    },

    logout(body) {
        const me = authenticate(body);
        if (body.deviceId !== undefined && me.member.deviceId === body.deviceId) {
            me.member.deviceId = null;
        }
        delete state.sessions[body.tokenId];
        return { Message: 'Logged out' };
    }
};

function handleApi(body) {
    const handler = Object.prototype.hasOwnProperty.call(METHODS, body.method) ? METHODS[body.method] : null;
    if (!handler) {
        return { status: 'Failure', Message: 'Unknown method: ' + body.method };
    }
    try {
        return Object.assign({ status: 'Success' }, handler(body));
    } catch (e) {
        if (e instanceof Failure) {
            return { status: 'Failure', Message: e.message };
        }
        throw e;
    }
}

function sendJson(res, code, value) {
    const text = JSON.stringify(value);
    res.writeHead(code, {
        'Content-Type': 'application/json; charset=utf-8',
        'Content-Length': Buffer.byteLength(text),
        'Cache-Control': 'no-store'
    });
    res.end(text);
}

function startApi(port) {
    const server = http.createServer((req, res) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => {
            if (req.method !== 'POST' || req.url.split('?')[0] !== API_PATH) {
                sendJson(res, 404, { error: 'Not found' });
                return;
            }
            let body;
            try {
                body = JSON.parse(Buffer.concat(chunks).toString('utf8'));
            } catch (e) {
                sendJson(res, 422, { error: 'The request body is not JSON' });
                return;
            }
            try {
                const answer = handleApi(body);
                console.error('api ' + body.method + ' -> ' + answer.status);
                sendJson(res, 200, answer);
            } catch (e) {
                console.error(e);
                sendJson(res, 500, { error: String(e.message) });
            }
        });
    });
    return new Promise((resolve) => server.listen(port, HOST, () => resolve(server.address().port)));
}

// ---------------------------------------------------------------------------------------------------------------
// Firebase

let firebaseServer = null;

function startFirebase(port) {
    const server = firebaseServer = new FirebaseServer({ port, address: HOST, rest: true }, 'lordalor');
    server.tokenValidator.setSecret(FIREBASE_SECRET);
    server.authSecret = FIREBASE_SECRET;
    return new Promise((resolve, reject) => {
        server.https.once('error', reject);
        if (server.https.listening) {
            resolve(server.getPort());
        } else {
            server.https.once('listening', () => resolve(server.getPort()));
        }
    });
}

// ---------------------------------------------------------------------------------------------------------------
// S3: s3rver on a private port, and a glue proxy in front that turns an aws-chunked (SigV4 streaming) body into
// the plain object bytes

/** Decodes "<hex size>;chunk-signature=...\r\n<data>\r\n" chunks up to the 0-size one. */
function decodeAwsChunked(buffer) {
    const parts = [];
    let pos = 0;
    while (pos < buffer.length) {
        const lineEnd = buffer.indexOf('\r\n', pos);
        if (lineEnd < 0) {
            throw new Error('aws-chunked: missing chunk header end');
        }
        const size = parseInt(buffer.toString('latin1', pos, lineEnd).split(';')[0], 16);
        if (isNaN(size)) {
            throw new Error('aws-chunked: bad chunk size');
        }
        if (size === 0) {
            break;
        }
        parts.push(buffer.subarray(lineEnd + 2, lineEnd + 2 + size));
        pos = lineEnd + 2 + size + 2;
    }
    return Buffer.concat(parts);
}

function startS3(port, directory) {
    const s3rver = new S3rver({
        address: HOST,
        port: 0,
        silent: true,
        directory,
        allowMismatchedSignatures: true,
        vhostBuckets: false,
        configureBuckets: [{ name: BUCKET }]
    });
    return s3rver.run().then((inner) => {
        const glue = http.createServer((req, res) => {
            const headers = Object.assign({}, req.headers);
            delete headers.expect;
            const forward = (body) => {
                const proxied = http.request({ host: HOST, port: inner.port, method: req.method, path: req.url, headers },
                    (answer) => {
                        // raw headers keep s3rver's spelling: the AWS SDK looks up "ETag" case-sensitively
                        res.writeHead(answer.statusCode, answer.rawHeaders);
                        answer.pipe(res);
                    });
                proxied.on('error', (e) => {
                    res.writeHead(502);
                    res.end(String(e.message));
                });
                if (body) {
                    proxied.end(body);
                } else {
                    req.pipe(proxied);
                }
            };
            const streaming = String(headers['x-amz-content-sha256'] || '').startsWith('STREAMING-')
                || /aws-chunked/.test(String(headers['content-encoding'] || ''));
            if (!streaming) {
                forward(null);
                return;
            }
            const chunks = [];
            req.on('data', (c) => chunks.push(c));
            req.on('end', () => {
                let body;
                try {
                    body = decodeAwsChunked(Buffer.concat(chunks));
                } catch (e) {
                    res.writeHead(400);
                    res.end(String(e.message));
                    return;
                }
                const encodings = String(headers['content-encoding'] || '').split(',')
                    .map((s) => s.trim()).filter((s) => s && s !== 'aws-chunked');
                if (encodings.length) {
                    headers['content-encoding'] = encodings.join(',');
                } else {
                    delete headers['content-encoding'];
                }
                delete headers['transfer-encoding'];
                delete headers['x-amz-decoded-content-length'];
                headers['x-amz-content-sha256'] = 'UNSIGNED-PAYLOAD';
                headers['content-length'] = String(body.length);
                forward(body);
            });
        });
        return new Promise((resolve) => glue.listen(port, HOST, () => resolve(glue.address().port)));
    });
}

// ---------------------------------------------------------------------------------------------------------------
// Start

const envPort = (name) => parseInt(process.env[name], 10) || 0;
const s3Directory = fs.mkdtempSync(path.join(os.tmpdir(), 'lordalor-s3-'));
process.on('exit', () => fs.rmSync(s3Directory, { recursive: true, force: true }));
process.on('SIGTERM', () => process.exit(0));
process.on('SIGINT', () => process.exit(0));

Promise.all([
    startApi(envPort('LORDALOR_API_PORT')),
    startFirebase(envPort('LORDALOR_FIREBASE_PORT')),
    startS3(envPort('LORDALOR_S3_PORT'), s3Directory)
]).then(([apiPort, firebasePort, s3Port]) => {
    process.stdout.write('LORDALOR_STUBS ' + JSON.stringify({
        api: 'http://' + HOST + ':' + apiPort + API_PATH,
        firebase: 'http://localhost:' + firebasePort,
        s3: 'http://' + HOST + ':' + s3Port,
        firebaseSecret: FIREBASE_SECRET
    }) + '\n');
    process.stdin.on('end', () => process.exit(0));
    // A test between two cases writes the line "reset": the REST state goes back to the seed and Firebase is emptied
    require('readline').createInterface({ input: process.stdin }).on('line', (line) => {
        if (line.trim() === 'reset') {
            Object.assign(state, loadState(path.join(__dirname, 'seed.json')));
            firebaseServer.baseRef.set(null);
            process.stdout.write('LORDALOR_RESET\n');
        }
        // "pushes" (the GCM pushes sent since the reset) or "sessions" (each sign-in's device): what the server holds
        const held = {
            pushes: () => state.pushes,
            sessions: () => Object.values(state.sessions).map((s) =>
                ({ team: s.team, userId: s.userId, deviceId: s.deviceId, device_type: s.deviceType }))
        }[line.trim()];
        if (held) {
            process.stdout.write('LORDALOR_HELD ' + JSON.stringify(held()) + '\n');
        }
    });
}).catch((e) => {
    console.error(e);
    process.exit(1);
});
